/*
 * Plain holder for real-name fields, with empty-string defaults and realNamed false.
 */
package com.peltevan.mtsdk.realname;

public class RealNameBean {
    public String uid = "";
    public String userName = "";
    public String cardId = "";
    public String birthday = "";
    public boolean realNamed = false;
}
