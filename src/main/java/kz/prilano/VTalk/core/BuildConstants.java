/*
 * Compile-time strings for the app folder, the call server, the chat host and a feed URL.
 */
package kz.prilano.VTalk.core;

public interface BuildConstants {
    String APP_DIR = "/iTys/";
    String CALLS_URL = "https://appr.tc";
    String CONNECTION_DOMAIN = "chat.example";
    String CONNECTION_ADDRESS = "chat.example";
    String RSS = "http://bash.im/rss/";
    String OLD_DOMAIN = "chat.example";
}
