/*
 * Data holder with only public fields. Nested types group the ball switch, the customer-service
 * choice and three links, and each link pairs a URL with an inApp flag.
 */
package com.bravivio.androidsdk.dataclasses;

/**
 * The float ball's configuration, polled every chatSleep seconds after login.
 */
public class GetSdkConfigsResult {
    public ShowSdkBtn showSdkBtn;
    public int[] isShow;
    public int chatMessage;
    public int noticeMessage;
    public int chatSleep;
    public CustomerService customerService;
    public Link chatLinks;
    public Link apkDownload;
    public Link noticeLinks;

    public static class ShowSdkBtn {
        public boolean android;
    }

    public static class CustomerService {
        public int customerType;
        public boolean inApp;
    }

    public static class Link {
        public String url;
        public boolean inApp;
    }
}
