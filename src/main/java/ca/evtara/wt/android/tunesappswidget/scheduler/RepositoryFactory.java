/*
 * Process-wide lazy singleton that caches one instance of each of the seven repositories, each
 * built around the DAO that DaoProvider supplies for a Context. Every getter runs the same steps.
 * If the given Context is not the same object as the one last remembered, the cached repository of
 * that type is dropped. If none is cached, one is built and the Context is remembered. The
 * remembered Context is a single field shared by all getters.
 */
package ca.evtara.wt.android.tunesappswidget.scheduler;

import android.content.Context;

import ca.evtara.wt.android.tunesappswidget.dao.DaoProvider;

// Each repository is recreated when it is requested with a different Context.
public class RepositoryFactory {
  /**
   * Created on the first getInstance call and kept for the life of the process.
   */
  private static RepositoryFactory instance;
  private CoverImageRepository coverImageRepository;
  private LogoIconRepository logoIconRepository;
  private LogoBackgroundRepository logoBackgroundRepository;
  private PanelImageRepository panelImageRepository;
  private BannerRepository bannerRepository;
  private PlayIconRepository playIconRepository;
  private FeedItemRepository feedItemRepository;
  /**
   * Updated only when a repository is built, not on every request.
   */
  private Context context;

  public static RepositoryFactory getInstance() {
    if (instance == null) {
      instance = new RepositoryFactory();
    }
    return instance;
  }

  public CoverImageRepository getCoverImageRepository(Context context) {
    // Compared by reference with !=, so any other Context object counts as different.
    if (this.context != context) {
      coverImageRepository = null;
    }
    if (coverImageRepository == null) {
      // For example, two calls with Context A return the same repository, and a following call
      // with Context B drops it and builds a new one around B's DAO.
      coverImageRepository = new CoverImageRepository(DaoProvider.getInstance().getCoverImageDao(context));
      this.context = context;
    }
    return coverImageRepository;
  }

  public LogoIconRepository getLogoIconRepository(Context context) {
    if (this.context != context) {
      logoIconRepository = null;
    }
    if (logoIconRepository == null) {
      logoIconRepository = new LogoIconRepository(DaoProvider.getInstance().getLogoIconDao(context));
      this.context = context;
    }
    return logoIconRepository;
  }

  public LogoBackgroundRepository getLogoBackgroundRepository(Context context) {
    if (this.context != context) {
      logoBackgroundRepository = null;
    }
    if (logoBackgroundRepository == null) {
      logoBackgroundRepository = new LogoBackgroundRepository(DaoProvider.getInstance().getLogoBackgroundImageDao(context));
      this.context = context;
    }
    return logoBackgroundRepository;
  }

  public PanelImageRepository getPanelImageRepository(Context context) {
    if (this.context != context) {
      panelImageRepository = null;
    }
    if (panelImageRepository == null) {
      panelImageRepository = new PanelImageRepository(DaoProvider.getInstance().getPanelImageDao(context));
      this.context = context;
    }
    return panelImageRepository;
  }

  public BannerRepository getBannerRepository(Context context) {
    if (this.context != context) {
      bannerRepository = null;
    }
    if (bannerRepository == null) {
      bannerRepository = new BannerRepository(DaoProvider.getInstance().getItemDao(context));
      this.context = context;
    }
    return bannerRepository;
  }

  public PlayIconRepository getPlayIconRepository(Context context) {
    if (this.context != context) {
      playIconRepository = null;
    }
    if (playIconRepository == null) {
      playIconRepository = new PlayIconRepository(DaoProvider.getInstance().getPlayIconDao(context));
      this.context = context;
    }
    return playIconRepository;
  }

  public FeedItemRepository getFeedItemRepository(Context context) {
    if (this.context != context) {
      feedItemRepository = null;
    }
    if (feedItemRepository == null) {
      // A rebuilt FeedItemRepository gets a new DAO but still shares the static lock with any
      // earlier instance still in use.
      feedItemRepository = new FeedItemRepository(DaoProvider.getInstance().getFeedItemDao(context));
      this.context = context;
    }
    return feedItemRepository;
  }
}
