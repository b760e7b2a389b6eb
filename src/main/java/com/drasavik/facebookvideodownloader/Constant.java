/*
 * Holds two fixed web page addresses as constants for other classes.
 */
package com.drasavik.facebookvideodownloader;

public interface Constant {
    String M_set = "https://appsite.example/p/blog-page.html";
    String P_L = "https://appsite.example/p/privacy-policy.html";
}
