package com.renreto.boombox.util;

import com.renreto.boombox.bean.Tag;

import java.util.Comparator;

/**
 * Sorts tags by section letter, always placing "#" after the letters.
 */
public class PinYinComparator implements Comparator<Tag> {
	 
	 @Override
	 public int compare(Tag lhs, Tag rhs) {
		  // Two "#" tags are equal, so the sort keeps their order.
		  if (rhs.getSectionLetter().equals("#"))
			   return lhs.getSectionLetter().equals("#") ? 0 : -1;
		  else if (lhs.getSectionLetter().equals("#"))
		   	   return 1;
		  else
			   return lhs.getSectionLetter().compareTo(rhs.getSectionLetter());
	 }
}
