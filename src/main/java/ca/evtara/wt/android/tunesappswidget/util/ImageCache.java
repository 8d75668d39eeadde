/*
 * Maps image categories to files under the app's internal files directory. Cover images sit
 * directly in the directory root, while logos, play icons, panel images, logo-background images
 * and banner images each have their own subdirectory. Each subdirectory getter creates its folder
 * if missing, so the file getters and name listers for those categories create it as a side
 * effect. The name listers share one filter that hides the category folder names, which matters
 * mainly for the root listing of cover images. One shared instance is created lazily.
 */
package ca.evtara.wt.android.tunesappswidget.util;

import android.content.Context;

import ca.evtara.wt.android.tunesappswidget.platform.DeviceInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ImageCache {
    private static ImageCache instance;
    private final DeviceInfo helper = DeviceInfo.getInstance();

    private ImageCache() {
    }

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
        }

        return instance;
    }

    /**
     * Null or empty input gives an immutable empty list. Only the exact names "Logos", "PlayIcons",
     * "PanelImage", "LogoBackgroundImage" and "BannerImage" are dropped; they are subdirectories of
     * the cover image dir, which is the files dir root.
     */
    private List<String> filterCachedFileNames(File[] images) {
        // File.listFiles returns null when the path is not a readable directory; that case and an
        // empty folder both give an empty list.
        if (images == null || images.length == 0) {
            return Collections.emptyList();
        } else {
            List<String> names = new ArrayList<>();
            for (File image : images) {
                if (!image.getName().equals("Logos") && !image.getName().equals("PlayIcons") && !image.getName().equals("PanelImage")
                        && !image.getName().equals("LogoBackgroundImage") && !image.getName().equals("BannerImage")) {
                    names.add(image.getName());
                }
            }

            Logger.logDebug("Cached file names: " + names.toString());
            return names;
        }
    }

    private void ensureDirectory(String dirName) {
        // mkdirs also creates any missing parent folders; its result is not checked.
        File dir = new File(dirName);
        if (!dir.exists()) {
            dir.mkdirs();
            Logger.logDebug("Create directory " + dirName);
        }
    }

    public File getCoverImageFile(Context context, String fileName) {
        // The path is joined by string concatenation and relies on the directory getter's trailing
        // slash. Example: a files dir of ".../files" and "a.png" give ".../files/a.png".
        return new File(getCoverImageDir(context) + fileName);
    }

    public String getCoverImageDir(Context context) {
        // Unlike the category getters, this one makes no ensureDirectory call, because Android's
        // getFilesDir already returns an existing directory.
        String coverImgFilePath = context.getFilesDir().getAbsolutePath() + "/";
        Logger.logDebug("Cached cover image file path: " + coverImgFilePath);
        return coverImgFilePath;
    }

    public File getLogoFile(Context context, String fileName) {
        return new File(getLogoDir(context) + fileName);
    }

    public List<String> listCoverImageNames(Context context) {
        File[] images = new File(getCoverImageDir(context)).listFiles();
        return filterCachedFileNames(images);
    }

    public File getLogoBackgroundImageFile(Context context, String fileName) {
        return new File(getLogoBackgroundImageDir(context) + fileName);
    }

    /**
     * Unlike listCoverImageNames, this returns every entry in the root, including the category
     * subdirectories, as a fixed-size list backed by the array. A null result from listFiles gives
     * an empty list.
     */
    public List<File> listCoverImageFiles(Context context) {
        File[] images = new File(getCoverImageDir(context)).listFiles();
        return images == null
                ?
                Collections.<File>emptyList()
                :
                Arrays.asList(images);
    }

    public File getPanelImageFile(Context context, String fileName) {
        return new File(getPanelImageDir(context) + fileName);
    }

    public String getLogoDir(Context context) {
        // Calling this, and therefore getLogoFile or listLogoNames, creates the Logos folder when
        // it is missing.
        String logoFilePath = context.getFilesDir().getAbsolutePath() + "/Logos/";
        ensureDirectory(logoFilePath);
        Logger.logDebug("Cached Logo File Path: " + logoFilePath);
        return logoFilePath;
    }

    public File getBannerImageFile(Context context, String fileName) {
        return new File(getBannerImageDir(context) + fileName);
    }

    public List<String> listLogoNames(Context context) {
        // The shared filter also runs here, although inside a category folder it only drops
        // entries that happen to carry a category folder name.
        File dir = new File(getLogoDir(context));
        File[] images = dir.listFiles();
        return filterCachedFileNames(images);
    }

    public File getPlayIconFile(Context context, String fileName) {
        return new File(getPlayIconDir(context) + fileName);
    }

    public String getLogoBackgroundImageDir(Context context) {
        String logoImgFilePath = context.getFilesDir().getAbsolutePath() + "/LogoBackgroundImage/";
        ensureDirectory(logoImgFilePath);
        Logger.logDebug("Cached Logo Background Image File Path: " + logoImgFilePath);
        return logoImgFilePath;
    }

    public List<String> listLogoBackgroundImageNames(Context context) {
        File[] images = new File(getLogoBackgroundImageDir(context)).listFiles();
        return filterCachedFileNames(images);
    }

    public String getPanelImageDir(Context context) {
        String panelImgFilePath = context.getFilesDir().getAbsolutePath() + "/PanelImage/";
        ensureDirectory(panelImgFilePath);
        Logger.logDebug("Cached Panel Image File Path: " + panelImgFilePath);
        return panelImgFilePath;
    }

    public List<String> listPanelImageNames(Context context) {
        File[] images = new File(getPanelImageDir(context)).listFiles();
        return filterCachedFileNames(images);
    }

    public String getBannerImageDir(Context context) {
        String bannerImgFilePath = context.getFilesDir().getAbsolutePath() + "/BannerImage/";
        ensureDirectory(bannerImgFilePath);
        Logger.logDebug("Cached Banner Image File Path: " + bannerImgFilePath);
        return bannerImgFilePath;
    }

    public List<String> listBannerImageNames(Context context) {
        File[] images = new File(getBannerImageDir(context)).listFiles();
        return filterCachedFileNames(images);
    }

    public String getPlayIconDir(Context context) {
        // As with the other category folders, every call rebuilds the path, checks that the folder
        // exists and logs it.
        String playIconFilePath = context.getFilesDir().getAbsolutePath() + "/PlayIcons/";
        ensureDirectory(playIconFilePath);
        Logger.logDebug("Cached Play Icon File Path: " + playIconFilePath);
        return playIconFilePath;
    }

    public List<String> listPlayIconNames(Context context) {
        // The folder is ensured before listing, so listFiles normally sees an existing directory
        // and returns an empty array rather than null.
        File dir = new File(getPlayIconDir(context));
        return filterCachedFileNames(dir.listFiles());
    }
}
