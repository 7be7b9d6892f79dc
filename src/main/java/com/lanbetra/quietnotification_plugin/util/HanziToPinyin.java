/*
 * Spells text in pinyin so Chinese app names can be matched. Each character is looked up in
 * pinyin4j with one shared output format, which is set once when the lazily created singleton is
 * built.
 */
package com.lanbetra.quietnotification_plugin.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Turns Chinese characters into their pinyin (lower case, no tones); other characters stay.
 */
public class HanziToPinyin {
    private static HanziToPinyin sInstance;
    private final HanyuPinyinOutputFormat mFormat = new HanyuPinyinOutputFormat();

    private HanziToPinyin() {
        mFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    public static synchronized HanziToPinyin getInstance() {
        if (sInstance == null) {
            sInstance = new HanziToPinyin();
        }
        return sInstance;
    }

    public String toPinyin(String s) {
        StringBuilder sb = new StringBuilder();
        // Works one char at a time, so the syllables run together with no separator: "天气" gives
        // "tianqi".
        for (char c : s.toCharArray()) {
            String[] pinyin = null;
            try {
                // Returns null for characters that aren't Chinese; these fall to the else branch
                // and are kept as they are.
                pinyin = PinyinHelper.toHanyuPinyinStringArray(c, mFormat);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
            }
            if (pinyin != null && pinyin.length > 0) {
                // A character with several readings uses only its first one.
                sb.append(pinyin[0]);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
