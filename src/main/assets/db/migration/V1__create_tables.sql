CREATE TABLE feed (
    id INTEGER PRIMARY KEY,
    title TEXT,
    description TEXT,
    image_link TEXT,
    tablet_image_link TEXT,
    content_type TEXT,
    start_time TEXT,
    end_time TEXT,
    link TEXT,
    logo_link TEXT,
    layout TEXT,
    logo_aspect_ratio TEXT,
    logo_background_image TEXT,
    logo_background_color TEXT,
    logo_background_opacity TEXT,
    panel_image_crop TEXT,
    panel_background_image TEXT,
    panel_background_color TEXT,
    panel_background_opacity TEXT,
    banner_height TEXT,
    banner_background_image TEXT,
    banner_background_color TEXT,
    banner_background_opacity TEXT,
    play_icon_enabled TEXT,
    play_icon_link TEXT,
    play_icon_opacity TEXT,
    number_of_strings TEXT,
    wrap_text TEXT
);

CREATE TABLE cover_image (
    id INTEGER PRIMARY KEY,
    image_link TEXT,
    file_name TEXT,
    tablet_image_link TEXT,
    tablet_file_name TEXT
);

CREATE TABLE logo_icon (
    id INTEGER PRIMARY KEY,
    logo_link TEXT,
    logo_file_name TEXT
);

CREATE TABLE logo_background_image (
    id INTEGER PRIMARY KEY,
    logo_background_image_link TEXT,
    logo_background_image_file_name TEXT
);

CREATE TABLE panel_image (
    id INTEGER PRIMARY KEY,
    panel_image_link TEXT,
    panel_image_file_name TEXT
);

CREATE TABLE banner_image (
    id INTEGER PRIMARY KEY,
    banner_image_link TEXT,
    banner_image_file_name TEXT
);

CREATE TABLE play_icon (
    id INTEGER PRIMARY KEY,
    play_icon_link TEXT,
    play_icon_file_name TEXT
);
