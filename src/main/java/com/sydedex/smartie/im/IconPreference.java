package com.sydedex.smartie.im;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * A Preference row with a badge (R.layout.icon_preference): the drawable given by the icon
 * attribute of R.styleable.IconPreference, shown only while setShowIcon(true). The settings
 * screen uses it for "a newer version is available".
 */
public class IconPreference extends Preference {
	private Drawable mIcon;
	private boolean mShowIcon = false;

	public IconPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public IconPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLayoutResource(R.layout.icon_preference);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconPreference, defStyle, 0);
		mIcon = a.getDrawable(R.styleable.IconPreference_icon);
		a.recycle();
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		ImageView imageView = (ImageView) view.findViewById(R.id.icon);
		if (imageView != null) {
			if (mIcon != null) imageView.setImageDrawable(mIcon);
			imageView.setVisibility(mShowIcon && mIcon != null ? View.VISIBLE : View.GONE);
		}
	}

	public void setShowIcon(boolean _show) {
		if (mShowIcon != _show) {
			mShowIcon = _show;
			notifyChanged();
		}
	}
}
