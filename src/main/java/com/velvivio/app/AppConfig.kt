package com.velvivio.app

object AppConfig {
    const val BRAND_NAME = "VelviVio"
    const val PANEL_NAME = "VelviVio"

    // WebView Settings
    const val ENABLE_JAVASCRIPT = true
    const val ENABLE_DOM_STORAGE = true
    const val ENABLE_FILE_ACCESS = true

    // Splash Screen
    const val SPLASH_DURATION = 2000L

    // Back press exit
    const val BACK_PRESS_INTERVAL = 2000L

    // TV Navigation
    const val ENABLE_TV_NAVIGATION = true

    // Server URL
    const val BASE_URL = "https://music-panel.example/B4U/music/login.php"
    const val SERVER_URL = BASE_URL

    // VelviVio app-device registration endpoint.
    const val REGISTER_URL = "https://music-panel.example/B4U/api/device_register.php"

    // VelviVio branding sync endpoint.
    const val BRANDING_URL = "https://music-panel.example/B4U/api/branding_sync.php"

    // VelviVio WebView user-agent suffix.
    const val USER_AGENT_SUFFIX = "MusicTubeAPK VelviVioApp/1.0"
}
