/*
 * A LinearLayout that inflates a fixed image-and-text layout into itself and lets callers set the
 * label and the image resource.
 */
package com.renreto.boombox.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renreto.boombox.R;

/**
 *带图片和文字的按钮
 *
 */
public class TextImagButton extends LinearLayout{
	
	private TextView textView;
	private ImageView img;
	private Context mContext;
	public TextImagButton(Context context) {
		this(context,null);
	}
	public TextImagButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// attachToRoot true adds the inflated views as children of this layout, which is why the
		// findViewById calls below find them.
		LayoutInflater.from(context).inflate(R.layout.img_text_button,this,true);
		textView = (TextView) this.findViewById(R.id.text_imageTextButton);
		img = (ImageView) this.findViewById(R.id.img_imageTextButton);
	}
	
	public void setText(String text){
		textView.setText(text);
	}
	public void setBG(){
		
	}
	public void setImg(int imgResource){
		img.setImageResource(imgResource);
	}
	
}
