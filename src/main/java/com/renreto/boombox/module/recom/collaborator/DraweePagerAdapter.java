/*
 * Pages through an array of photo URLs, creating one DraweePage per position and keeping the live
 * pages in a map keyed by position. A page loads its image at once only when its position equals
 * currentPosition. Other pages wait until loadImage is called for them. loadImage builds a Drawee
 * controller from two suffixed variants of the same URL, passes in the view's current controller
 * and attaches a PageImageListener.
 */
package com.renreto.boombox.module.recom.collaborator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.renreto.boombox.utils.ImageUrlUtils;

import java.util.HashMap;

public class DraweePagerAdapter extends PagerAdapter {
   
   Context context;
   
   /**
    * Holds only pages between instantiateItem and destroyItem, so loadImage on a destroyed
    * position finds nothing and does nothing.
    */
   private HashMap<Integer, DraweePage> pages;
   
   public DraweePagerAdapter(Context context, String[] photoUrls) {
      this.context = context;
      this.photoUrls = photoUrls;
      pages = new HashMap<Integer, DraweePage>();
   }
   
   // By default, current page is 0
   private int currentPosition = 0;
   
   public void setCurrentPosition(int position) {
      currentPosition = position;
   }
   
   public void loadImage(int position) {
      DraweePage page = pages.get(position);
      if (page != null) {
         // The page is reset before its new controller is built.
         page.prepareForLoad();
         
         com.facebook.drawee.a.a.c builder = com.facebook.drawee.a.a.a_2.a();
         builder.c(com.facebook.imagepipeline.l.b_2.a(ImageUrlUtils.buildUrl(photoUrls[position], "!photo")));
         builder.b(com.facebook.imagepipeline.l.b_2.a(ImageUrlUtils.buildUrl(photoUrls[position], "!image")));
         builder.a(page.getDraweeView().getController());
         
         builder.a(new PageImageListener(this, page));
         
         page.getDraweeView().setController(builder.h());
      }
   }
   
   private String[] photoUrls;
   
   @Override
   public int getCount() {
      return photoUrls.length;
   }
   
   @Override
   public boolean isViewFromObject(View view, Object o) {
      // instantiateItem returns the page view itself as the key, so an identity check is enough.
      return view == o;
   }
   
   @Override
   public void destroyItem(ViewGroup container, int position, Object object) {
      // The entry is dropped before the view goes, so later loadImage calls for this position are
      // skipped.
      pages.remove(position);
      container.removeView((View) object);
   }
   
   @Override
   public Object instantiateItem(ViewGroup container, int position) {
      DraweePage page = new DraweePage(this);
      pages.put(position, page);
      container.addView(page.getView());
      // Only the current position loads eagerly; for example, with currentPosition 2, pages 1 and
      // 3 are added empty.
      if (currentPosition == position) {
         loadImage(position);
      }
      return page.getView();
   }
}
