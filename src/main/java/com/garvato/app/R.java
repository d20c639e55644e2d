package com.garvato.app;

public final class R {

    private R() {
    }

    public static final class array {
        public static int player_picture_modes = 0x7f030001;

        private array() {
        }
    }

    public static final class drawable {
        public static int bg_player_gesture_feedback = 0x7f08004f;
        public static int exo_ic_pause_circle_filled = 0x7f080061;
        public static int exo_ic_play_circle_filled = 0x7f080062;
        public static int ic_fullscreen_exit = 0x7f0800af;
        public static int ic_player_cast = 0x7f0800b0;
        public static int ic_player_fullscreen = 0x7f0800b1;
        public static int ic_player_next = 0x7f0800b2;
        public static int ic_player_previous = 0x7f0800b3;
        public static int ic_player_refresh = 0x7f0800b4;
        public static int ic_player_window = 0x7f0800b5;
        public static int startup_artwork = 0x7f0800c3;

        private drawable() {
        }
    }

    public static final class id {
        public static int apkProgressBar = 0x7f0a003e;
        public static int apkProgressPercent = 0x7f0a003f;
        public static int apkProgressSize = 0x7f0a0040;
        public static int backButton = 0x7f0a0042;
        public static int exo_media_route_button_placeholder = 0x7f0a006e;
        public static int exo_top_controls = 0x7f0a0089;
        public static int inlineCastButton = 0x7f0a009d;
        public static int inlineFullscreenExit = 0x7f0a009e;
        public static int inlineGestureFeedback = 0x7f0a009f;
        public static int inlineNextButton = 0x7f0a00a0;
        public static int inlinePlayerLayer = 0x7f0a00a1;
        public static int inlinePlayerView = 0x7f0a00a2;
        public static int inlinePreviousButton = 0x7f0a00a3;
        public static int inlineRefreshButton = 0x7f0a00a4;
        public static int inlineWindowButton = 0x7f0a00a5;
        public static int playerTitle = 0x7f0a00ba;
        public static int playerView = 0x7f0a00bb;
        public static int startupArtwork = 0x7f0a00dd;
        public static int topBar = 0x7f0a00f9;
        public static int webView = 0x7f0a0105;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_hybrid = 0x7f0d001c;
        public static int activity_player = 0x7f0d001d;
        public static int dialog_apk_download = 0x7f0d001f;
        public static int inline_player_control_view = 0x7f0d002c;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int player_audio_tracks = 0x7f100058;
        public static int player_cast = 0x7f100059;
        public static int player_exit_fullscreen = 0x7f10005a;
        public static int player_fullscreen = 0x7f10005b;
        public static int player_next_episode = 0x7f10005c;
        public static int player_picture_size = 0x7f10005d;
        public static int player_playback_speed = 0x7f10005e;
        public static int player_previous_episode = 0x7f10005f;
        public static int player_refresh = 0x7f100060;
        public static int player_subtitle_tracks = 0x7f100061;
        public static int player_window = 0x7f100062;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f110005;
        public static int InlinePlayerBottomButton = 0x7f1100c2;
        public static int InlinePlayerControlButton = 0x7f1100c3;
        public static int InlinePlayerFullscreenButton = 0x7f1100c4;
        public static int InlinePlayerOverflowHideButton = 0x7f1100c5;
        public static int InlinePlayerOverflowShowButton = 0x7f1100c6;
        public static int InlinePlayerSettingsButton = 0x7f1100c7;
        public static int InlinePlayerTopButton = 0x7f1100c8;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f130000;
        public static int network_security_config = 0x7f130001;

        private xml() {
        }
    }
}
