package com.renreto.boombox.util;

import com.renreto.boombox.bean.Tag;

import java.util.Comparator;

/**
 * Sorts tags by section letter, always placing "#" after the letters.
 */
public class PinYinComparator implements Comparator<Tag> {
	 
	 @Override
	 public int compare(Tag lhs, Tag rhs) {
		  // When both letters are "#", -1 is returned whichever order they come in.
		  if (rhs.getSectionLetter().equals("#"))
			   return -1;
		  else if (lhs.getSectionLetter().equals("#"))
		   	   return 1;
		  else
			   return lhs.getSectionLetter().compareTo(rhs.getSectionLetter());
	 }
}
