package de.zalnoria.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Plain text label that shows the log on the Log page.
 */
public class LabelView extends TextView {

	public LabelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
