package ru.zendavex.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

/**
 * Amended Auto Complete Text View that supports a delay after key presses before
 * actually firing off the filter.  This is very useful if you want to avoid
 * hitting underlying services (i.e. completion APIs) every time a user
 * presses a key - only when they are "done typing".
 */
public class DelayAutoCompleteTextView extends AutoCompleteTextView {

	private static final int MESSAGE_TEXT_CHANGED = 100;
	private static final int DEFAULT_AUTOCOMPLETE_DELAY = 750;

	/** The loading indicator. */
	private ProgressBar loadingIndicator;

	/** The auto complete delay. */
	private int autoCompleteDelay = DEFAULT_AUTOCOMPLETE_DELAY;

	/** The last completion. */
	private String prevSearchString = "";

	/**
	 * Length limits for skipping the delay. Text no longer than low that is a prefix of the last
	 * search, and text longer than high while the adapter holds results, are filtered at once.
	 */
	private int lowIgnoreLoadingEdge = 3;

	private int highIgnoreLoadingEdge = 3;

	/**
	 * Instantiates a new delay auto complete text view.
	 *
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	public DelayAutoCompleteTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets the loading indicator.
	 *
	 * @param loadingIndicator
	 *            the new loading indicator
	 */
	public void setLoadingIndicator(final ProgressBar loadingIndicator) {
		this.loadingIndicator = loadingIndicator;
	}

	/**
	 * Sets the auto complete delay.
	 *
	 * @param autoCompleteDelay
	 *            the new auto complete delay
	 */
	public void setAutoCompleteDelay(final int autoCompleteDelay) {
		this.autoCompleteDelay = autoCompleteDelay;
	}

	public void setLowIgnoreLoadingEdge(int lowIgnoreLoadingEdge) {
		this.lowIgnoreLoadingEdge = lowIgnoreLoadingEdge;
	}

	public void setHighIgnoreLoadingEdge(int highIgnoreLoadingEdge) {
		this.highIgnoreLoadingEdge = highIgnoreLoadingEdge;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.widget.AutoCompleteTextView#performFiltering(java.lang.CharSequence
	 * , int)
	 */
	@Override
	protected void performFiltering(final CharSequence text, final int keyCode) {
		// Example with both edges at 3: after "mosc", deleting down to "mo" filters immediately
		// because "mosc" starts with "mo". Typing "mosco" filters immediately only if suggestions
		// remain. The fast path also needs an indicator that is INVISIBLE, so no indicator or a
		// GONE one always takes the delayed path.
		final String filterText = text.toString().toLowerCase();

		if ((loadingIndicator != null) && (loadingIndicator.getVisibility() == View.INVISIBLE)
				&& (filterText.isEmpty() ||
						(filterText.length() <= lowIgnoreLoadingEdge && prevSearchString.startsWith(filterText)) ||
						(filterText.length() > highIgnoreLoadingEdge && getAdapter().getCount() != 0))) {
			// shouldn't show loading indicator
			handler.removeMessages(MESSAGE_TEXT_CHANGED);
			super.performFiltering(text, keyCode);
			if (filterText.length() >= lowIgnoreLoadingEdge) {
				prevSearchString = filterText;
			}
			return;
		}

		// Shorter text is not remembered, so the prefix test always compares against the last
		// search of at least lowIgnoreLoadingEdge characters.
		if (filterText.length() >= lowIgnoreLoadingEdge) {
			prevSearchString = filterText;
		}
		// The indicator stays up until onFilterComplete. Each call restarts the timer, so only
		// text left unchanged for autoCompleteDelay ms (750 by default) is filtered. The message
		// sets no arg1, so the delayed filter receives keyCode 0.
		setLoadingIndicatorVisibility(View.VISIBLE);

		// Cancel any pending requests - we don't want multiple requests
		// on the go...
		handler.removeMessages(MESSAGE_TEXT_CHANGED);

		// ...and send a new request instead
		handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_TEXT_CHANGED, text), autoCompleteDelay);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.widget.AutoCompleteTextView#onFilterComplete(int)
	 */
	@Override
	public void onFilterComplete(final int count) {
		// Runs for delayed and immediate filters alike. Returning the indicator to INVISIBLE
		// reopens the fast path.
		setLoadingIndicatorVisibility(View.INVISIBLE);
		super.onFilterComplete(count);
	}

	/**
	 * Sets the loading indicator visibility.
	 *
	 * @param visibility
	 *            the new loading indicator visibility
	 */
	public void setLoadingIndicatorVisibility(final int visibility) {
		if (loadingIndicator != null) {
			loadingIndicator.setVisibility(visibility);
		}
	}

	/**
	 * This Handler is used to post message back onto the main thread of the
	 * application.
	 */
	private final Handler handler = new Handler() {

		/*
		 * (non-Javadoc)
		 *
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(final Message msg) {
			// force the filter
			DelayAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
		}
	};
}
