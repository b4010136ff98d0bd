/*
 * Holds shared string keys for HTTP request options and for broadcast action and extra names, each
 * broadcast name being PACKAGE_NAME plus a dot and a suffix.
 */
package com.cynovik.library.downloader;

public final class Constants
{
    public static final String PACKAGE_NAME = "com.cynovik.library.downloader";

    public static final String HTTP_METHOD = "method";
    public static final String HTTP_METHOD_GET = "get";
    public static final String HTTP_METHOD_POST = "post";
    public static final String HTTP_REQUEST_HEADER = "header";
    public static final String HTTP_REQUEST_ENTITY = "entity";
    /**
     * Unlike the other HTTP keys, this value is a phrase with spaces rather than a single word.
     */
    public static final String URI = "http request uri";

    /**
     * These names are static but not final, so code may reassign them at runtime; each one's value
     * is fixed only when the class initialises.
     */
    public static String BROADCAST_MESSAGE_START_DOWNLOAD = PACKAGE_NAME + ".start_download";
    public static String BROADCAST_MESSAGE_RECEIVE_RESPONSE = PACKAGE_NAME + ".receive_response";
    public static String BROADCAST_MESSAGE_CONNECTION_RECEIVE_DATA = PACKAGE_NAME + ".receive_data";
    public static String BROADCAST_MESSAGE_CONNECTION_FAIL = PACKAGE_NAME + ".connection_fail";
    public static String BROADCAST_MESSAGE_FINISH_LOADING = PACKAGE_NAME + ".finish_loading";
    public static String BROADCAST_MESSAGE_DOWNLOAD_CANCELED = PACKAGE_NAME + ".download_canceled";
    public static String RECEIVE_DATA_LENGTH = PACKAGE_NAME + ".receive_data_length";
    public static String RECEIVE_DATA_DATA = PACKAGE_NAME + ".receive_data_data";
}
