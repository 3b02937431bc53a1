package com.peltevan.mtsdk.realname.view.util;

import com.peltevan.mtsdk.common.ResUtil;
import com.peltevan.mtsdk.model.MtConfig;

import java.util.regex.Pattern;

/**
 * Checks the real-name form: "" when the input is good, else the message to show.
 */
public class InputCkeckUtil {
    /** 2 to 15 Chinese characters, a middle dot allowed between them. */
    private static final Pattern NAME = Pattern.compile("^[\\u4e00-\\u9fa5][\\u4e00-\\u9fa5\\u00b7]{0,13}[\\u4e00-\\u9fa5]$");
    /** 17 digits, then a digit or X. */
    private static final Pattern CARD_ID = Pattern.compile("^\\d{17}[\\dXx]$");

    public String checkName(String name) {
        if (name == null || name.isEmpty()) {
            return message("mtp_realname_name_empty");
        }
        return NAME.matcher(name).matches() ? "" : message("mtp_realname_name_error");
    }

    public String checkCardId(String cardId) {
        if (cardId == null || cardId.isEmpty()) {
            return message("mtp_realname_cardid_empty");
        }
        return CARD_ID.matcher(cardId).matches() ? "" : message("mtp_realname_cardid_error");
    }

    private String message(String name) {
        return MtConfig.mApplicationContext.getString(ResUtil.getString(MtConfig.mApplicationContext, name));
    }
}
