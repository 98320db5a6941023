package com.renreto.boombox.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音：小写、无声调，非汉字原样保留
 */
public class CharacterParser {

	/**
	 * One shared instance; the format is set only in the constructor.
	 */
	private static CharacterParser characterParser = new CharacterParser();

	private HanyuPinyinOutputFormat format;

	private CharacterParser() {
		format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// ü is written as v, e.g. 绿 gives "lv".
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static CharacterParser getInstance() {
		return characterParser;
	}

	/**
	 * 获取一段文字的拼音
	 * A Chinese character gives its first reading; any other character is kept, e.g. "Rock摇滚"
	 * gives "Rockyaogun".
	 * @param chs 文字
	 * @return 拼音
	 */
	public String getSelling(String chs) {
		// An empty string gives an empty result; null throws.
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < chs.length(); i++) {
			char c = chs.charAt(i);
			String[] pinyins = null;
			try {
				// Returns null for a character that is not Chinese, and the else branch then keeps
				// it unchanged.
				pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				// This exception is for tone marks combined with a non-unicode ü. This format has
				// no tones, so it is not expected here.
				e.printStackTrace();
			}
			if (pinyins != null && pinyins.length > 0) {
				buffer.append(pinyins[0]);
			} else {
				buffer.append(c);
			}
		}
		return buffer.toString();
	}
}
