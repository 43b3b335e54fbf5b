package com.ixlevio.tapeacall;

/**
 * Addresses the app opens. Every default is a placeholder on example.com, the domain reserved for
 * examples. The API pair is a setting: a run points the app at its server through the system
 * properties tapeacall.api.protocol and tapeacall.api.url.
 */
public final class Constants {
    public static final String API_PROTOCOL = System.getProperty("tapeacall.api.protocol", "https");
    public static final String API_URL = System.getProperty("tapeacall.api.url", "api.example.com/v1");

    public static final String URL_LAWS = "https://www.example.com/recording-laws";
    public static final String URL_TELL_A_FRIEND = "https://www.example.com/get-the-app";
    public static final String URL_FAQ = "https://www.example.com/faq";
    public static final String URL_PRIVACY_POLICY = "https://www.example.com/privacy";
    public static final String URL_TWITTER_NATIVE = "twitter://user?screen_name=example";
    public static final String URL_TWITTER_WEB = "https://twitter.example.com/example";
    public static final String URL_FACEBOOK_NATIVE = "fb://page/example";
    public static final String URL_FACEBOOK_WEB = "https://facebook.example.com/example";
    public static final String EMAIL_SUPPORT = "support@example.com";
}
