/*
 * An ImageView that sizes itself to keep its drawable's intrinsic aspect ratio, using styled
 * attributes read once in the constructor. Flags choose whether width, height or both follow the
 * drawable's shape, and an optional ancestor id with ratios caps the space at a fraction of that
 * ancestor's size. onMeasure first shrinks the available content box, then hands computed measure
 * specs to ImageView's own measurement.
 */
package com.mivorio.dev674155.app695224;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Both flags come from bits of attribute 0: bit 1 selects width, bit 2 selects height, so a
	 * value of 3 enables both.
	 */
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * Id of an ancestor whose size bounds this view, or NO_ID when none is given.
	 */
	private final int parentId;
	/**
	 * Fractions of the ancestor's size, defaulting to 1.0; when both stay 1.0 the ancestor cap is
	 * skipped even if parentId is set.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a =
				context.obtainStyledAttributes(attrs, ViewAttrs.styleable.AspectRatioImageView, defStyle, 0);
		adjustWidth = (a.getInt(0, 0) & 1) == 1;
		adjustHeight = (a.getInt(0, 0) & 2) == 2;
		parentId = a.getResourceId(1, View.NO_ID);
		widthRatio = a.getFloat(2, 1.0f);
		heightRatio = a.getFloat(3, 1.0f);
		// All values are already copied into final fields, so the array can be returned here.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		@SuppressWarnings("UnusedAssignment") int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		@SuppressWarnings("UnusedAssignment") int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		@SuppressWarnings("UnusedAssignment") int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		@SuppressWarnings("UnusedAssignment") int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// Total padding; sizing works on the content box and adds padding back when building
		// specs.
		int w = getPaddingLeft() + getPaddingRight();
		int h = getPaddingTop() + getPaddingBottom();
		double width = MeasureSpec.getSize(widthMeasureSpec) - w;
		double height = MeasureSpec.getSize(heightMeasureSpec) - h;

		// If relative to a parent's specified size, calculate the relative size first
		if ((parentId != View.NO_ID) && ((widthRatio != 1.0f) || (heightRatio != 1.0f))) {

			// Find the parent
			View parent = getParent() instanceof View ? (View) getParent() : null;
			// Walks up until the id matches; at the top of the hierarchy parent becomes null and
			// no cap applies.
			while (parent != null) {
				if (parent.getId() == parentId) break;
				parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
			if (parent != null) {
				ViewGroup.LayoutParams params = parent.getLayoutParams();
				double parentWidth;
				double parentHeight;
				if (params != null) {
					// Only a positive value is a fixed pixel size; MATCH_PARENT and WRAP_CONTENT
					// fall back to the last measured size. Example: width 400, ratio 0.5, padding
					// 20 gives a cap of 180.
					if (params.width > 0) {
						parentWidth = params.width * widthRatio - w;
					} else {
						parentWidth = parent.getMeasuredWidth() * widthRatio - w;
					}
					if (params.height > 0) {
						parentHeight = params.height * heightRatio - h;
					} else {
						parentHeight = parent.getMeasuredHeight() * heightRatio - h;
					}
					// A cap only ever shrinks the available size, and a non-positive cap is
					// ignored.
					if ((parentHeight > 0) && (height > parentHeight)) {
						height = parentHeight;
					}
					if ((parentWidth > 0) && (width > parentWidth)) {
						width = parentWidth;
					}
				}
			}
		}

		// Proceed to adjust the image
		Drawable d = getDrawable();
		if (d != null) {
			// Uniform scale by the smaller ratio so the image fits both ways. Example: 300x300
			// available, drawable 100x50, scale min(3, 6) = 3, content 300x150, both EXACTLY.
			if (adjustWidth && adjustHeight) { // Prioritise on whichever is smaller
				double desiredWidth = d.getIntrinsicWidth();
				double desiredHeight = d.getIntrinsicHeight();
				// A drawable without an intrinsic size reports a non-positive value, so default
				// measuring is used.
				if ((desiredWidth > 0) && (desiredHeight > 0)) {
					double scale = Math.min(Math.abs(width / desiredWidth), Math.abs(height / desiredHeight));
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (desiredWidth * scale + 0.5) + w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (desiredHeight * scale + 0.5) + h, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) { // Width-priority
				double desiredWidth = d.getIntrinsicWidth();
				double desiredHeight = d.getIntrinsicHeight();
				if (desiredWidth > 0) {
					double visibleWidth = width;
					// Width keeps its incoming mode and height is forced. Example: width 200,
					// drawable 100x50, height 100.
					double visibleHeight = (visibleWidth * desiredHeight) / desiredWidth;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (visibleWidth + 0.5) + w, MeasureSpec.getMode(widthMeasureSpec)), MeasureSpec.makeMeasureSpec((int) (visibleHeight + 0.5) + h, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) { // Height-priority
				double desiredWidth = d.getIntrinsicWidth();
				double desiredHeight = d.getIntrinsicHeight();
				if (desiredHeight > 0) {
					double visibleHeight = height;
					// Mirror of the width case. Example: height 90, drawable 60x30, width 180.
					double visibleWidth = (visibleHeight * desiredWidth) / desiredHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (visibleWidth + 0.5) + w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (visibleHeight + 0.5) + h, MeasureSpec.getMode(heightMeasureSpec)));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else { // No adjustments
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else { // No image
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
