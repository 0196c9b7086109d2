/*
 * Provides a text field whose content, validation rules, geometry and styling are driven from
 * native code through the __N methods, most of which queue their work onto the UI thread. User
 * edits go through one TextWatcher, which uppercases, filters and applies the mask before passing
 * the text to notifyNativeText and firing the change callback. Gaining focus shows the keyboard
 * and lays a page-sized overlay over the page; a touch outside the field then closes the keyboard
 * and removes the overlay. The flags settingText, settingBehaviour and settingForeground mute
 * change notifications while programmatic updates run. A clear button lives in a separate
 * AbsoluteLayout placed over the field and widens the right padding while it shows.
 */
package io.prirevo.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import io.prirevo.android.arabicfonts.ArabicUtilities;
import io.prirevo.android.ui.AutoFontSizeEditText;
import io.prirevo.walks.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SpEditText extends AutoFontSizeEditText implements AndroidUI.WithTextString, AndroidUI.WithGeometry, AndroidUI.WithGesture, AndroidUI.WithEvents,
		AndroidUI.WithInputBehaviour, AndroidUI.WithBackground, AndroidUI.WithForeground, AndroidUI.WithAnimatable, AndroidUI.WithEffects, AndroidUI.WithAccessibilityIdentifier {
	/**
	 * One helper instance shared by every field; it applies the common styling, geometry and event
	 * wiring.
	 */
	private static AndroidUI androidUi = new AndroidUI();

	/**
	 * Static buffer reused by every instance; it is filled and read within a single touch callback
	 * on the UI thread.
	 */
	private static int[] locationOnWindow = new int[2];
	/**
	 * Native callback handles stored by enableEvent__N. A value of zero means no listener is
	 * registered, and each fire site checks for it.
	 */
	private long exitJni, onReturnKeyJni, editEnterJni, editChangeJni, editKeyDownJni;
	/**
	 * Null when the field has no mask. setBehaviour__N also turns an empty mask into null, so a
	 * non-null mask always has at least one character.
	 */
	private String mask;
	/**
	 * Copy of the behaviour type passed to setBehaviour__N; on a one-character delete, the values
	 * 0 and 4 select their own caret and delete handling.
	 */
	private int maskType;
	/**
	 * With constraintType 1 only listed characters survive an insertion; with 2 any listed
	 * character is removed. Both are cleared whenever a mask is set.
	 */
	private String constraintCharacters;
	private int constraintType;
	/**
	 * IME action last chosen by setReturnKeyType__N; setForeground__N applies it again.
	 */
	private int returnKey;
	/**
	 * Last code given to setInputType__N, kept so setForeground__N can apply it again after
	 * restyling.
	 */
	private int KeyboradInputType;

	SpratAndroidActivity spratAndroid;

	/**
	 * While any of these is true, fireNativeChangeEvent returns without notifying, so programmatic
	 * updates are not reported as user edits.
	 */
	private boolean settingText, settingBehaviour, settingForeground;

	/**
	 * Stays null until enableTouch__N or the default branch of enableEvent__N creates it;
	 * validateContents fires through it.
	 */
	private AndroidUI.EventNativeBridge jniEvents;

	private static final int STATE_FOCUSED = android.R.attr.state_focused;

	/**
	 * Created lazily by setClearButtonPosition or updateClearButton and always parented by its own
	 * AbsoluteLayout wrapper.
	 */
	private ImageButton clearButton;
	private boolean clearButtonEnabled;
	private boolean clearButtonPaddingApplied;
	/**
	 * Shared by all fields and computed once from the clear drawable: its minimum width plus a
	 * quarter gap. For example, 40 px gives a gap of 10 and a width of 50.
	 */
	public static int clearButtonWidth = 0;
	public static int clearButtonWidthGap = 0;

	/**
	 * Read by validateContents; a value of 0 turns the matching check off.
	 */
	private int lengthRangeMin;
	private int valueRangeMin, valueRangeMax;

	/**
	 * Chooses whether the focus overlay goes into the slider drawer container or the current page.
	 */
	public boolean parentIsSliderDrawer;

	private boolean upperCaseEnabled;
	/**
	 * Set when setFocus__N runs while the field is not shown; updateFocusStatus retries the
	 * request later.
	 */
	private boolean focus_requested;

	private ViewTreeObserver editTreeObserver;

	/**
	 * Right padding saved before the clear button widens it, and put back when the button hides.
	 */
	private int cached_padding_right;

	/**
	 * Receives focus after this field gives it up, so focus does not jump to some other view.
	 */
	private LinearLayout defaultRequestUi;

	/**
	 * Non-null only while a focus session is active; the focus listener builds it and the
	 * outside-touch listener or onEditorAction removes it.
	 */
	AbsoluteLayout surfaceListener;

	/**
	 * Named type codes. The watcher itself compares inputType against the literal values 0 and 5.
	 */
	final int TYPE_CURRENCY = 0;
	final int TYPE_DATETIME = 1;
	final int TYPE_GENERIC = 2;
	final int TYPE_PASSWORD = 3;
	final int TYPE_PHONENUMBER = 4;
	final int TYPE_NUMBER = 5;
	final int TYPE_NUMERIC_PASSWORD = 6;

	// Closes the keyboard and drops focus when the user touches outside of this field
	View.OnTouchListener surfaceViewonTouchListener =  new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Acts only while the overlay exists, so touches after the field has been released do
			// nothing.
			if(SpEditText.this.surfaceListener != null) {
				SpEditText.this.surfaceListener.invalidate();
				int tx = (int) event.getRawX();
				int ty = (int) event.getRawY();
				SpEditText.this.getLocationInWindow(locationOnWindow);
				// A touch counts as outside when it falls beyond the rectangle given by the
				// field's window location and its current size.
				if (tx < locationOnWindow[0] || ty < locationOnWindow[1] || tx > locationOnWindow[0] + SpEditText.this.getWidth() || ty > locationOnWindow[1] + SpEditText.this.getHeight()) {
					InputMethodManager inputMethodManager = (InputMethodManager) SpEditText.this.spratAndroid.getSystemService("input_method");
					IBinder windowToken = SpEditText.this.getWindowToken();
					inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
					SpEditText.this.clearFocus();
					if (SpEditText.this.defaultRequestUi != null)
						SpEditText.this.defaultRequestUi.requestFocus();
					if (SpEditText.this.surfaceListener.getParent() != null) {
						((ViewGroup) SpEditText.this.surfaceListener.getParent()).removeView(SpEditText.this.surfaceListener);
					}
					// Clearing the reference lets the next focus gain build a fresh overlay.
					SpEditText.this.surfaceListener = null;
					if (SpEditText.this.exitJni != 0) {
						// Reports leaving the field with the same event code and handle that
						// onEditorAction uses.
						SpEditText.this.spratAndroid.fireNativeEvent(75, SpEditText.this.exitJni);
					}
				}
			}
			// Returning false leaves the touch unconsumed, so the views under the overlay still
			// receive it.
			return false;
		}
	};

	public SpEditText(final SpratAndroidActivity spratActivity, AttributeSet attrs) {
		super(spratActivity, attrs);
		spratAndroid = spratActivity;
		// Gives the field a fresh id from the activity; setAccessibilityIdentifier__N may replace
		// it later.
		setId(spratActivity.getNewViewId());
		parentIsSliderDrawer = false;

		// The field starts unfocused and open to focus requests until setVisible__N says
		// otherwise.
		clearFocus();
		focus_requested = false;
		this.focusEnabled = true;

		this.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showKeyboard__N();
					// Focus puts the caret at the end of the text.
					setSelection(getEditableText().length());
					if (editEnterJni != 0) {
						spratAndroid.fireNativeEvent(44, editEnterJni);
					}
				} else {
					closeKeyboard__N();
					// Without focus, the caret rests where the text alignment shows it: start, end
					// or middle.
					setSelection(getSelectionForGravity(getGravity()));
				}

				// The null check limits the overlay to one per focus session, even if focus events
				// repeat.
				if (hasFocus && surfaceListener == null) {
					InputMethodManager inputMethodManager = (InputMethodManager) spratAndroid.getSystemService("input_method");
					inputMethodManager.showSoftInput(SpEditText.this, 0);
					// very useful while surfaceView touches are handling
					surfaceListener = new AbsoluteLayout(spratAndroid);
					// The overlay covers the whole current page at 0,0, so it can see every touch
					// on the page.
					AbsoluteLayout.LayoutParams l = new AbsoluteLayout.LayoutParams(spratActivity.currentPage.getWidth(), spratActivity.currentPage.getHeight(), 0, 0);
					surfaceListener.setLayoutParams(l);
					if (parentIsSliderDrawer) {
						// In a slider drawer, the overlay is attached only when the activity says
						// the drawer is not the first one and a drawer exists.
						if (!SpratAndroidActivity.getInstance().firstSliderDrawer && SpratAndroidActivity.getInstance().pageSliderDrawer != null)
							SpratAndroidActivity.getInstance().pageSliderDrawer.mcontainer.addView(surfaceListener);
					} else {
						spratActivity.currentPage.addView(surfaceListener);
					}
					surfaceListener.setOnTouchListener(surfaceViewonTouchListener);
				}
			}
		});

		// The fields below carry one edit from beforeTextChanged to afterTextChanged; the watcher
		// is not meant to run for two edits at the same time.
		TextWatcher t = new TextWatcher() {
			boolean fireableChange;
			boolean insideChanges;
			int selectionIndex;
			int start;
			int count;
			int after;
			String textBeforeChange = null;
			boolean updateClearButton;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Records whether the edit inserted characters (count > 0) or only deleted them.
				if (count == 0)
					fireableChange = false;
				else
					fireableChange = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				textBeforeChange = s.toString();
				this.start = start;
				this.count = count;
				this.after = after;
				// True when the text was empty before this edit, so typing the first character
				// refreshes the clear button.
				updateClearButton = s.length() == 0;
				// Caret end before the edit; afterTextChanged shifts it by the net change in
				// length.
				selectionIndex = getSelectionEnd();
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Text set by setTextValue__N skips all filtering and notification.
				if (settingText) {
					return;
				}
				// If any character is lowercase, the whole text is replaced with its uppercase
				// form. setText starts the watcher again, and the return stops this pass from
				// working on the old Editable. For example, "abC" becomes "ABC".
				if (upperCaseEnabled) {
					String tmp = s.toString();
					boolean willChange = false;
					for (int i = 0; i < s.length(); i++) {
						char c = s.charAt(i);
						if (Character.isLowerCase(c)) {
							tmp = tmp.toUpperCase();
							willChange = true;
							break;
						}
					}
					if (willChange) {
						setText(tmp);
						return;
					}
				}
				// Removes every listed character. i-- checks the same index again after the
				// following characters shift left; for example, a constraint of "x" turns "axb"
				// into "ab".
				if (s.length() > 0 && constraintType == 2 && constraintCharacters.length() > 0) {
					for (int i = 0; i < s.length(); i++) {
						if (constraintCharacters.indexOf(s.charAt(i)) != -1) {
							s.delete(i, i + 1);
							i--;
						}
					}
				}

				// Checks only the inserted range start..start+after. A multi-character insertion
				// is filtered on a copy and applied once with setText; a single character is
				// deleted in place.
				if (s.length() > 0 && constraintType == 1 && constraintCharacters.length() > 0) {
					if (after > 1) {
						Editable edtcp = Editable.Factory.getInstance().newEditable(s.toString());
						int i = start;
						for (int count = start; count < start + after; count++) {
							if (constraintCharacters.indexOf(edtcp.charAt(i)) == -1) {
								edtcp.delete(i, i + 1);
								i--;
							}
							i++;
						}
						CharSequence cs = edtcp.toString();
						if (!s.toString().contentEquals(cs)) {
							setText(cs);
						}
					} else {
						for (int i = start; i < start + after; i++) {
							if (constraintCharacters.indexOf(s.charAt(i)) == -1) {
								s.delete(i, i + 1);
								i--;
							}
						}
					}
				}
				// The caret moves by the net change in length. For example, a caret at 3 where 1
				// character is replaced by 4 ends at 6; the result is clamped to 0..length.
				int newSelectionIndex = selectionIndex + (after - count);
				if (newSelectionIndex < 0)
					newSelectionIndex = 0;
				if (newSelectionIndex > s.length())
					newSelectionIndex = s.length();
				setSelection(newSelectionIndex);
				// An unfocused field puts the caret back at its gravity position.
				if (!hasFocus()) {
					newSelectionIndex = getSelectionForGravity(getGravity());
					setSelection(newSelectionIndex);
				}
				if (updateClearButton) {
					updateClearButton = false;
					updateClearButton();
				}
				// Set while the mask block runs, so watcher passes started by its own deletions
				// return here and do not adjust the caret again.
				if (insideChanges)
					return;
				if (mask != null) {
					insideChanges = true;
					int skip_selection_at_index = -1;
					int skip_selection_from_right_index = -1;
					if (mask != null) {
						// Single character typed: look for the first digit after it. If the text
						// is now longer than the mask, that digit is dropped to keep the length,
						// and the caret is placed there. If no digit follows, the caret is placed
						// from the right edge instead.
						if (count == 0 && after == 1) {
							// added 1 char
							for (int i = start + 1; i < s.length(); i++) {
								char c = s.charAt(i);
								if (Character.isDigit(c)) {
									if (s.length() > mask.length()) {
										s.delete(i, i + 1);
									}
									skip_selection_at_index = i;
									break;
								}
							}
							if (skip_selection_at_index == -1)
								skip_selection_from_right_index = 0;
						} else if (count == 1 && after == 0) {
							// deleted 1 char
							if (maskType == 0) {
								int count = 0;
								for (int i = s.length() - 1; i >= start; i--) {
									char c = s.charAt(i);
									if (Character.isDigit(c))
										count++;
								}
								skip_selection_from_right_index = count;
							} else if (maskType != 4) {
								for (int i = start; i > 0; i--) {
									char c = s.charAt(i - 1);
									if (Character.isDigit(c)) {
										skip_selection_at_index = i;
										break;
									}
								}
							} else {
								// Type 4: moving left, digits that sit on a digit position of the
								// mask are deleted. The first digit whose mask position is not a
								// digit stops the loop, and the caret goes after it.
								for (int i = start; i > 0; i--) {
									char c = s.charAt(i - 1);
									char cc = mask.charAt(i - 1);
									if (Character.isDigit(c) && Character.isDigit(cc)) {
										s.delete(i - 1, i);
									} else if (Character.isDigit(c)) {
										skip_selection_at_index = i;
										break;
									}
								}
							}
						}
					}
					// Snapshot taken before the native notifications, because any edit they cause
					// would overwrite the watcher fields in beforeTextChanged.
					int oldCount = count;
					int oldAfter = after;
					int start = this.start;
					// firstLoad stays true until the first setTextValue__N, so the initial text is
					// not sent to the native side; the change event still fires.
					if (!firstLoad)
						notifyTextToNativeSide(nativeObjectRef, s.toString());
					fireNativeChangeEvent();

					// Places the caret by counting digits from the right. For "12-34" with an
					// index of 1, the scan stops at '3' and, for a deletion, the search left finds
					// '3', giving index 4. With an index of 0 it finds '4' and gives 5, the end of
					// the text.
					if (skip_selection_at_index != -1) {
						setSelection(skip_selection_at_index);
					} else if (skip_selection_from_right_index != -1) {
						int counter = 0;
						int index = 0;
						Editable ee = getText();
						for (int i = ee.length() - 1; i >= 0; i--) {
							char c = ee.charAt(i);
							if (counter == skip_selection_from_right_index) {
								if (oldCount > oldAfter || counter == 0) {
									boolean digit_found = false;
									for (int j = i; j >= 0; j--) {
										c = ee.charAt(j);
										if (Character.isDigit(c)) {
											digit_found = true;
											index = j + 1;
											break;
										}
									}
									if (!digit_found) {
										for (int j = 0; j < ee.length(); j++) {
											c = ee.charAt(j);
											if (Character.isDigit(c)) {
												index = j;
												break;
											}
										}
									}

								} else {
									for (int j = i; j < ee.length(); j++) {
										c = ee.charAt(j);
										if (Character.isDigit(c)) {
											index = j;
											break;
										}
									}
								}
								break;
							}
							if (Character.isDigit(c))
								counter++;
						}
						setSelection(index);
					}
					insideChanges = false;
					return;
				}
				if (settingText) {
					return;
				}
				boolean changed = false;
				if (!firstLoad) {
					// Types 0 and 5 allow only an optional leading '-', digits, '.', '/' and ','.
					// Any other character clears the whole text: "12.5" stays, "12a" is emptied.
					switch (inputType) {
					case 5:
					case 0:
						String str = s.toString();
						boolean isNumber = true;
						for (int i = 0; i < str.length(); i++) {
							char c = str.charAt(i);
							if ((c == '-' && i == 0) || (c >= '0' && c <= '9') || c == '.' || c == '/' || c == ',')
								continue;
							else {
								isNumber = false;
								break;
							}
						}
						if (isNumber) {
							changed = true;
						} else {
							s.clear();
						}
						break;
					default:
						// Other types count as changed only when the text differs from the
						// snapshot taken before the edit.
						if (textBeforeChange == null || s == null)
							changed = true;
						else {
							if (!textBeforeChange.contentEquals(s.toString())) {
								changed = true;
							}
						}
						break;
					}
					if (changed) {
						try {
							notifyTextToNativeSide(nativeObjectRef, s.toString());
						} catch (Exception e) {
						}
					}
				}
				// During firstLoad, changed stays false, so no change event fires for the non-mask
				// path.
				if (changed) {
					fireNativeChangeEvent();
				}

			}
		};
		addTextChangedListener(t);

		setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Each key press is sent as JSON, for example {"keyCode":66}, with event code 139.
				// Returning false lets the field still handle the key.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					JSONObject jsobj = new JSONObject();
					try {
						jsobj.put("keyCode", keyCode);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					spratAndroid.fireNativeEvent(139, jsobj.toString(), editKeyDownJni);
				}
				return false;
			}
		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Removes the default state list animator on API 21 and above.
			this.setStateListAnimator(null);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			spratAndroid.registerForContextMenu(this);
		}
		// Sets the password transformation again on attach, since styling calls made before
		// attachment may have replaced it.
		if (isPassword)
			setIsPassword__N(isPassword);
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			spratAndroid.unregisterForContextMenu(this);
		}
		super.onDetachedFromWindow();
	}

	/**
	 * Handle passed with every text update to notifyNativeText.
	 */
	private long nativeObjectRef;

	public void setNativeObjectRef__N(long nativeObjectRef) {
		this.nativeObjectRef = nativeObjectRef;
	}

	@Override
	public void enableTouch__N(boolean touchEnable, boolean parentTouchEnable) {
		this.parentTouchEnable = parentTouchEnable;
		this.touchEnable = touchEnable;
		// The field accepts touches only when both flags are true; onTouchEvent checks the same
		// pair.
		jniEvents = androidUi.enableTouch(this, jniEvents, touchEnable && parentTouchEnable);
	}

	private boolean touchEnable;
	private boolean parentTouchEnable;

	@Override
	public boolean getTouchEnabled() {
		return touchEnable;
	}

	/**
	 * Left gravities give 0 and right gravities give the text length. Every other value gives the
	 * middle by integer division: a length of 7 gives 3.
	 */
	private int getSelectionForGravity(int gravity) {
		int selection;
		switch (gravity) {
			case Gravity.LEFT | Gravity.CENTER_VERTICAL:
			case Gravity.LEFT | Gravity.BOTTOM:
			case Gravity.LEFT | Gravity.TOP:
				selection = 0;
				break;

			case Gravity.RIGHT | Gravity.CENTER_VERTICAL:
			case Gravity.RIGHT | Gravity.BOTTOM:
			case Gravity.RIGHT | Gravity.TOP:
				selection = getEditableText().length();
				break;
			default:
				selection = Math.round(getEditableText().length() / 2);
				break;
		}
		return selection;
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			super.onVisibilityChanged(changedView, visibility);
		}
		// Hides the keyboard when the field becomes GONE.
		if (android.view.View.GONE == visibility) {
			InputMethodManager inputMethodManager = (InputMethodManager) spratAndroid.getSystemService("input_method");
			IBinder windowToken = getWindowToken();
			inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
		}
	}

	@Override
	public String getTextValue__N() {
		return getText().toString();
	}

	public void setDefaultRequestUi(LinearLayout lay) {
		defaultRequestUi = lay;
	}

	/**
	 * Unlike setTextValue__N, settingText stays false here, so the watcher runs on this text and
	 * may notify the native side.
	 */
	public void setTextValueWithoutSelectionChange__N(final String text) {
		spratAndroid.runOnUiThread(new Runnable() {
			public void run() {
				String text2;
				if (text == null) {
					text2 = "";
				} else {
					// Turns CRLF and lone CR into LF.
					text2 = text.replace("\r\n", "\n").replace('\r', '\n');
				}
				boolean arabic = false;
				for (int i = 0; i < text2.length(); i++) {
					char c = text2.charAt(i);
					// Characters in the Unicode Arabic block or the Arabic Presentation Forms-B
					// block send the whole string through ArabicUtilities.reshapeSentence.
					if ((c >= 0x600 && c <= 0x6ff) || (c >= 0xfe70 && c <= 0xfeff)) {
						arabic = true;
						break;
					}
				}
				if (arabic) {
					text2 = ArabicUtilities.reshapeSentence(text2);
				}
				setText(text2);
			}
		});
	}

	@Override
	public void setTextValue__N(String _text) {
		// Uppercasing happens before the text is queued, so the watcher's own uppercase pass has
		// nothing left to change.
		if (upperCaseEnabled && _text != null)
			_text = _text.toUpperCase();
		if (_text == null || _text.length() == 0) {
			updateClearButton();
		}
		final String text = _text;
		spratAndroid.runOnUiThread(new Runnable() {
			public void run() {
				// Keeps the watcher out while the text is replaced.
				settingText = true;
				int abs_selection = 0;
				int selection, i;
				// With a mask, the caret is turned into a digit count that includes the digit at
				// the caret. For "12-34" with the caret at 3, the count is 3.
				if (mask != null) {
					selection = getSelectionStart();
					String oldText = getTextValue__N();
					for (i = 0; i < oldText.length(); i++) {
						char c = oldText.charAt(i);
						if (Character.isDigit(c))
							abs_selection++;
						if (selection == i) {
							break;
						}
					}
				} else {
					selection = getSelectionStart();
				}
				// From now on, watcher edits are sent to the native side.
				firstLoad = false;
				androidUi.setTextValue(SpEditText.this, text);
				// Maps the digit count back onto the new text and skips any separators after it.
				// For "12-345" and a count of 3, the loop stops at 4, which holds a digit, so the
				// caret goes to 4; it is clamped to length-1.
				if (mask != null && text != null) {
					selection = 0;
					for (i = 0; i < text.length() && selection != abs_selection; i++) {
						char c = text.charAt(i);
						if (Character.isDigit(c))
							selection++;
					}
					for (int j = i; j < text.length(); j++) {
						char c = text.charAt(j);
						if (Character.isDigit(c))
							break;
						i++;
					}
					if (i >= text.length() && text.length() > 0)
						i = text.length() - 1;
					if (text.trim().length() > 0)
						setSelection(i);
				}
				settingText = false;
			}
		});
	}

	private boolean firstLoad = true;

	/**
	 * Walks up the view tree by recursion until it reaches an SpPage.
	 */
	private ViewParent getRootParent(View v) {
		ViewParent parent = v.getParent();
		if (parent instanceof SpPage)
			return parent;
		return getRootParent((View) parent);
	}

	/**
	 * Fires event 56 through jniEvents when the text is shorter than lengthRangeMin, or, when
	 * valueRangeMax > 0, when the number is outside the range or cannot be parsed.
	 */
	void validateContents() {
		String text = this.getText().toString();
		if (lengthRangeMin > 0 && text.length() < lengthRangeMin) {
			jniEvents.fire(56);
		} else if (valueRangeMax > 0) {
			// Removes a leading "digit." pair, keeps the first remaining '.' as the decimal point
			// and deletes the others. For example, "12.345.6" becomes "12.3456".
			String s = text.replaceAll("^\\d\\.", "").replaceFirst("\\.", "!").replaceAll("\\.", "").replace("!", ".");
			try {
				double d = Double.parseDouble(s);
				if (d < valueRangeMin || d > valueRangeMax) {
					jniEvents.fire(56);
				}
			} catch (NumberFormatException nfe) {
				jniEvents.fire(56);
			}
		}
	}

	int width, height;

	@Override
	public void setPosition__N(final int left, final int top, final int width, final int height, final int right, final int bottom) {
		// Size kept so that updateClearButton can place the clear button later.
		this.width = width;
		this.height = height;
		androidUi.setPosition(SpEditText.this, left, top, width, height, right, bottom);
		spratAndroid.runOnUiThread(new Runnable() {
			public void run() {
				setClearButtonPosition(width, height);
			}
		});
	}

	/**
	 * Builds a new wrapper sized to the field on every call. The button sits at the right edge: a
	 * width of 300 and a button of 50 put it at x 250. updateClearButton then attaches the
	 * wrapper.
	 */
	private void setClearButtonPosition(int width, int height) {
		if (clearButtonEnabled && getText().length() > 0) {
			if (clearButtonWidth == 0) {
				clearButtonWidth = spratAndroid.getResources().getDrawable(R.drawable.clear).getMinimumWidth();
				clearButtonWidthGap = clearButtonWidth / 4;
				clearButtonWidth += clearButtonWidthGap;
			}
			AbsoluteLayout rl = new AbsoluteLayout(spratAndroid);
			AbsoluteLayout.LayoutParams l1 = new AbsoluteLayout.LayoutParams(width, height, 0, 0);
			rl.setLayoutParams(l1);
			rl.setId(spratAndroid.getNewViewId());

			if (clearButton == null) {
				clearButton = new ImageButton(spratAndroid);
				clearButton.setImageResource(R.drawable.clear);
				clearButton.setBackgroundDrawable(null);
			}
			AbsoluteLayout.LayoutParams l = new AbsoluteLayout.LayoutParams(clearButtonWidth, ViewGroup.LayoutParams.MATCH_PARENT, width - clearButtonWidth, 0);
			l.y = 0;
			clearButton.setLayoutParams(l);
			// The button joins the new wrapper only if it has no parent yet; a view can have just
			// one parent.
			if (clearButton.getParent() == null) {
				rl.addView(clearButton);
			}
			clearButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setText("");
					updateClearButton();
				}
			});
			if (!clearButtonPaddingApplied) {
				clearButtonPaddingApplied = true;
				cached_padding_right = getPaddingRight();
				// Right padding grows by the button width minus half the gap: for 50 and 10 that
				// is 45 px. The flag stops it from being added twice.
				setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight() + clearButtonWidth - (clearButtonWidthGap / 2), getPaddingBottom());
			}
			updateClearButton();
		} else if (clearButton != null) {
			if (clearButton.getVisibility() == View.VISIBLE) {
				clearButton.setVisibility(View.GONE);
				if (clearButtonPaddingApplied) {
					clearButtonPaddingApplied = false;
					setPadding(getPaddingLeft(), getPaddingTop(), cached_padding_right, getPaddingBottom());
				}
			}
		}
	}

	private boolean focusEnabled;

	@Override
	public void setVisible__N(boolean visible, boolean enabled, boolean showOnTop) {
		// focusEnabled controls whether setFocus__N may focus the field; focus is dropped in every
		// case.
		this.focusEnabled = enabled;
		androidUi.setVisible(SpEditText.this, visible, enabled, showOnTop);
		clearFocus();
	}

	@Override
	public void setElevation__N(float elevation) {
		androidUi.setElevation(SpEditText.this, elevation);
	}

	@Override
	public void resetZ__N(float alpha) {
		// Removes the ripple before the z-reset so the plain background is used.
		setRippleEffectEnabled(this, false);
		androidUi.resetZ(SpEditText.this, alpha);
	}

	private void updateClearButton() {
		spratAndroid.runOnUiThread(new Runnable() {
			public void run() {
				// If no button exists yet, this hands over to setClearButtonPosition, which
				// creates it when the button is enabled and the text is not empty, and then calls
				// back here.
				if (clearButton == null) {
					setClearButtonPosition(width, height);
					return;
				}
				// The button shows only while it is enabled, the field has focus and the text is
				// not empty; isClearButtonDrawing checks the same condition.
				if (clearButtonEnabled && hasFocus() && getText().length() > 0) {
					if (clearButtonWidth == 0) {
						clearButtonWidth = spratAndroid.getResources().getDrawable(R.drawable.clear).getMinimumWidth();
						clearButtonWidthGap = clearButtonWidth / 4;
						clearButtonWidth += clearButtonWidthGap;
					}
					if (clearButton == null) {
						AbsoluteLayout rl = new AbsoluteLayout(spratAndroid);
						AbsoluteLayout.LayoutParams l1 = new AbsoluteLayout.LayoutParams(getWidth(), getHeight(), 0, 0);
						rl.setLayoutParams(l1);
						rl.setId(spratAndroid.getNewViewId());

						clearButton = new ImageButton(spratAndroid);
						clearButton.setImageResource(R.drawable.clear);
						clearButton.setBackgroundDrawable(null);
						AbsoluteLayout.LayoutParams l = new AbsoluteLayout.LayoutParams(clearButtonWidth, ViewGroup.LayoutParams.MATCH_PARENT, getWidth() - clearButtonWidth, 0);
						l.y = 0;
						clearButton.setLayoutParams(l);
						rl.addView(clearButton);
						clearButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								setText("");
								updateClearButton();
							}
						});
					}
					if (getParent() != null) {
						ViewGroup vg = (ViewGroup) getParent();

						// Moves the wrapper from its old parent to the field's parent and copies
						// the field's x, y, width and height so that it lies exactly over the
						// field. Both sets of layout parameters must be AbsoluteLayout ones.
						AbsoluteLayout rl = (AbsoluteLayout) clearButton.getParent();
						if (rl.getParent() != null) {
							((ViewGroup) rl.getParent()).removeView(rl);
						}
						AbsoluteLayout.LayoutParams l1 = (AbsoluteLayout.LayoutParams) rl.getLayoutParams();
						AbsoluteLayout.LayoutParams l2 = (AbsoluteLayout.LayoutParams) getLayoutParams();
						l1.x = l2.x;
						l1.y = l2.y;
						l1.width = l2.width;
						l1.height = l2.height;

						clearButton.setVisibility(View.VISIBLE);
						vg.addView(rl);
					}
					if (!clearButtonPaddingApplied) {
						clearButtonPaddingApplied = true;
						cached_padding_right = getPaddingRight();
						setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight() + clearButtonWidth - (clearButtonWidthGap / 2), getPaddingBottom());
					}
				} else if (clearButton != null) {
					if (clearButton.getVisibility() == View.VISIBLE) {
						clearButton.setVisibility(View.GONE);
						if (clearButtonPaddingApplied) {
							clearButtonPaddingApplied = false;
							setPadding(getPaddingLeft(), getPaddingTop(), cached_padding_right, getPaddingBottom());
						}
					}
				}
			}
		});

	}

	public void setClearButtonEnable__N(boolean isEnable) {
		this.clearButtonEnabled = isEnable;
		updateClearButton();
	}

	public boolean isClearButtonDrawing() {
		return this.clearButtonEnabled && hasFocus() && getText().length() > 0;
	}

	/**
	 * Maps native return-key codes to IME actions. Code 12 and unknown codes set the options but
	 * leave returnKey unchanged.
	 */
	public void setReturnKeyType__N(final int key) {
		spratAndroid.runOnUiThread(new Runnable() {
			public void run() {
				switch (key) {
				case 1:
					setImeOptions(EditorInfo.IME_ACTION_UNSPECIFIED);
					returnKey = EditorInfo.IME_ACTION_UNSPECIFIED;
					break;
				case 2:
					setImeOptions(EditorInfo.IME_ACTION_GO);
					returnKey = EditorInfo.IME_ACTION_GO;
					break;
				case 5:
					setImeOptions(EditorInfo.IME_ACTION_NEXT);
					returnKey = EditorInfo.IME_ACTION_NEXT;
					break;
				case 7:
					setImeOptions(EditorInfo.IME_ACTION_SEARCH);
					returnKey = EditorInfo.IME_ACTION_SEARCH;
					break;
				case 8:
					setImeOptions(EditorInfo.IME_ACTION_SEND);
					returnKey = EditorInfo.IME_ACTION_SEND;
					break;
				case 10:
					setImeOptions(EditorInfo.IME_ACTION_DONE);
					returnKey = EditorInfo.IME_ACTION_DONE;
					break;
				case 12:
					setImeOptions(EditorInfo.IME_ACTION_PREVIOUS);
					break;
				default:
					setImeOptions(EditorInfo.IME_ACTION_UNSPECIFIED);
					break;
				}
			}
		});
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// Shows or hides the clear button to match the new focus state.
		updateClearButton();
	}

	@Override
	public void enableEvent__N(long jni, int eventType) {
		// These five codes are handled here with the stored handles; every other code goes to the
		// shared helper.
		switch (eventType) {
		case 76:
			onReturnKeyJni = jni;
			break;
		case 44:
			editEnterJni = jni;
			break;
		case 14:
			editChangeJni = jni;
			break;
		case 139:
			editKeyDownJni = jni;
			break;
		case 75:
			exitJni = jni;
			break;
		default:
			jniEvents = androidUi.createEventHandler(spratAndroid, SpEditText.this, jniEvents, jni, eventType);
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (touchEnable && parentTouchEnable) {
			boolean consume = false;
			try {
				// performClick runs before the normal handling. Any exception is swallowed and the
				// touch counts as not consumed.
				performClick();
				consume = super.onTouchEvent(event);
			} catch (Exception e) {
			}
			return consume;
		} else {
			return false;
		}
	}

	@Override
	public void onEditorAction(int actionCode) {
		// The editor action ends the editing session: it hides the keyboard, moves focus to
		// defaultRequestUi and removes the overlay, then reports the final text.
		InputMethodManager inputMethodManager = (InputMethodManager) spratAndroid.getSystemService("input_method");
		IBinder windowToken = getWindowToken();
		if (inputMethodManager != null)
			inputMethodManager.hideSoftInputFromWindow(windowToken, 0);

		clearFocus();
		if (defaultRequestUi != null)
			defaultRequestUi.requestFocus();

		if (surfaceListener != null) {
			if(surfaceListener!=null && surfaceListener.getParent() != null){
				((ViewGroup) surfaceListener.getParent()).removeView(surfaceListener);
			}
			surfaceListener = null;
		}
		fireNativeChangeEvent();
		switch (actionCode) {
		// Only these actions fire the exit event 75 and the return-key event 76.
		case EditorInfo.IME_ACTION_NEXT:
		case EditorInfo.IME_ACTION_DONE:
		case EditorInfo.IME_ACTION_SEARCH:
		case EditorInfo.IME_ACTION_SEND:
		case EditorInfo.IME_ACTION_GO:
			if (exitJni != 0) {
				spratAndroid.fireNativeEvent(75, exitJni);
			}
			if (onReturnKeyJni != 0)
				spratAndroid.fireNativeEvent(76, onReturnKeyJni);
			break;
		}
		// The default editor handling runs only when no return-key listener is registered.
		if (onReturnKeyJni == 0)
			super.onEditorAction(actionCode);
	}

	/**
	 * Sends the current text to the native side, then fires event 14 if a change listener is
	 * registered.
	 */
	private void fireNativeChangeEvent() {
		if (settingText)
			return;
		if (settingForeground)
			return;
		if (settingBehaviour)
			return;
		try {
			notifyTextToNativeSide(nativeObjectRef, this.getTextValue__N());
		} catch (Exception e) {
		}
		if (editChangeJni != 0) {
			spratAndroid.fireNativeEvent(14, editChangeJni);
		}
	}

	/**
	 * Stays -1 until setBehaviour__N sets it, so the numeric check in the watcher is off until
	 * then.
	 */
	private int inputType = -1;
	boolean isPassword = false;

	int getCurrentInputType() {
		return inputType;
	}

	@Override
	public void setBehaviour__N(final int _type, final String _mask, final int _lengthRangeMin, int _lengthRangeMax, int _valueRangeMin, int _valueRangeMax, int _constraintType,
			String _constraintCharacters, String _placeHolder, boolean _upperCaseEnabled) {
		spratAndroid.runOnUiThread(new Runnable() {
			public void run() {
				// Runs on the UI thread with settingBehaviour set, so the helper's text changes
				// are not reported.
				int lRangeMax = _lengthRangeMax;
				String constChars = _constraintCharacters;
				int constType = _constraintType;
				settingBehaviour = true;
				lengthRangeMin = _lengthRangeMin;
				valueRangeMin = _valueRangeMin;
				valueRangeMax = _valueRangeMax;
				upperCaseEnabled = _upperCaseEnabled;
				inputType = _type;
				constraintCharacters = constChars;
				constraintType = constType;
				mask = _mask;
				maskType = _type;
				if (mask != null && mask.length() == 0)
					mask = null;
				// Turns a maximum digit count into a mask length by finding the index of the n-th
				// '#'. For "(###) ###-####" and 6, the sixth '#' is at index 8, so the limit
				// becomes 9. If there are fewer '#' than that, the value is unchanged.
				if (mask != null && lRangeMax > 0) {
					int counter = 0;
					boolean found = false;
					for (int i = 0; i < _mask.length(); i++) {
						if (_mask.charAt(i) == '#')
							counter++;
						if (counter == lRangeMax) {
							lRangeMax = i + 1;
							found = true;
							break;
						}
					}
				}
				if (mask != null) {
					constraintCharacters = "";
					constraintType = 0;
				}
				// The helper always receives no constraint; all character filtering is done by the
				// watcher.
				constChars = "";
				constType = 0;
				androidUi.setBehaviour(SpEditText.this, _type, _mask, lRangeMax, constType, constChars, _placeHolder, _upperCaseEnabled);
				settingBehaviour = false;
			}
		});
	}
	private Drawable rippleDrawable = null;
	private ColorStateList rippleColorState = null;
	private Drawable rippleMask = null;
	private Drawable rippleContent = null;
	private boolean rippleEnabled = false;
	@Override
	public void setBackground__N(final boolean transparent, final float alpha, final float roundedCorners, final float strokeWidth, final int normalBgColor, final int normalBorderColor, final int activeBgColor, final int activeBorderColor, final int paddingHorizontal, final int paddingVertical) {
		final SpEditText text = this;
		SpratAndroidActivity.runUiOperation(new Runnable() {
			public void run() {
				// Padding grows by the stroke width so the text clears the border. The ripple is
				// applied again because the new background replaces any ripple wrapper.
				setBackground(text, transparent, alpha, roundedCorners, strokeWidth, normalBgColor, normalBorderColor, activeBgColor, activeBorderColor, (int) (paddingHorizontal + strokeWidth), (int) (paddingVertical + strokeWidth));
				setRippleEffectEnabled(text, rippleEnabled);
			}
		});
	}
	static void setBackground(View view, boolean transparent, float alpha, float roundedCorners, float strokeWidth, int normalBgColor, int normalBorderColor, int activeBgColor, int activeBorderColor, int paddingHorizontal, int paddingVertical) {
		StateListDrawable d = new StateListDrawable();
		LayerDrawable activeBg = createBackgroundDrawable(activeBgColor, activeBorderColor, transparent, alpha, roundedCorners, strokeWidth);
		LayerDrawable normalBg = createBackgroundDrawable(normalBgColor, normalBorderColor, transparent, alpha, roundedCorners, strokeWidth);
		// The focused entry must come before the stateless normal entry, because StateListDrawable
		// uses the first entry that matches.
		add(d, activeBg, STATE_FOCUSED);
		add(d, normalBg);
		d.setDither(true);
		androidUi.setAlpha(d, alpha);
		view.setBackgroundDrawable(d);
		view.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);

		((SpEditText)view).clearButtonPaddingApplied = false; // will apply real padding at refresh functions.
	}

	/**
	 * Adds a drawable that shows when all the given states are present; with no states it matches
	 * any state.
	 */
	private static void add(StateListDrawable list, LayerDrawable bg, int...states) {
		list.addState(states, bg);
	}

	private static LayerDrawable createBackgroundDrawable(int backgroundColor, int borderColor, boolean transparent, float alpha, float pixelEdge, float borderWidth) {
		LayerDrawable bg = androidUi.createBackgroundDrawable(backgroundColor, borderColor, pixelEdge, borderWidth, transparent);
		androidUi.setAlpha(bg, alpha);
		return bg;
	}

	public void setFontColor__N(final int color, final float alpha) {
		spratAndroid.runOnUiThread(new Runnable() {
			public void run() {
				setTextColor(androidUi.getColorValueWithAlpha(color, alpha));
			}
		});
	}

	@Override
	public void setForeground__N(String fontName, String fontFamilyName, int color, int pressedColor, int textAlignH, int textAlignV,
			float fontSize, float fontSizeMin, boolean multiLine, boolean showScrollBar, boolean autoLink,
			boolean autoAdjustFontSize, boolean bold, boolean italic, boolean underlined, float alpha, boolean strikeThrough) {
		// The flag is set on the calling thread and cleared inside the queued UI work, so change
		// events stay muted until the restyle has run.
		settingForeground = true;
		Typeface tf = spratAndroid.getFont(fontName, fontFamilyName, italic, bold);
		androidUi.setForeground(this, tf, color, pressedColor, textAlignH, textAlignV, fontSize, fontSizeMin, multiLine,
				showScrollBar, autoLink, autoAdjustFontSize, underlined, alpha, false);
		SpratAndroidActivity.runUiOperation(new Runnable() {
			public void run() {
				// The stored IME option and input type are applied again after the helper restyles
				// the field.
				setImeOptions(returnKey);
				setInputType__N(KeyboradInputType);
				if (Build.MANUFACTURER.contentEquals("Sony Ericsson")) {
					setEllipsize(null);
				} else {
					setEllipsize(TextUtils.TruncateAt.START);
				}
				settingForeground = false;
				// setSingleLine replaces the transformation method, so password masking is applied
				// again right after it.
				setSingleLine(!multiLine);
				if (isPassword)
					setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
		});
		androidUi.setTextStyle(this, bold, italic, underlined);
	}

	public void setFontSize__N(final int fontSizeMin, final boolean autoAdjustFontSize, final int fontSize, final boolean multiline) {
		SpratAndroidActivity.runUiOperation(new Runnable() {
			public void run() {
				// Automatic font sizing applies only to single-line text with 2 <= fontSizeMin <=
				// fontSize. The text starts at the minimum size, and the adjuster takes over from
				// there.
				if (!multiline && autoAdjustFontSize && (fontSizeMin <= fontSize) && (fontSizeMin >= 2)) { // min font size must be greater or equal to 2
					setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeMin);
					setFontSizeAdjuster(new AndroidUI.FontSizeAdjuster(SpEditText.this, fontSizeMin, fontSize, multiline));
				} else {
					setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
					setFontSizeAdjuster(null);
				}
				setSingleLine(!multiline);
				if (isPassword)
					setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
		});
	}

	public void setPlaceHolderString__N(final String placeHolderStr) {
		spratAndroid.runOnUiThread(new Runnable() {
			public void run() {
				setHint(placeHolderStr);
			}
		});
	}

	public void setPlaceHolderColor__N(final int color) {
		spratAndroid.runOnUiThread(new Runnable() {
			public void run() {
				int alpha = 255;
				// Swaps the red and blue bytes and forces full alpha: 0x112233 becomes 0xFF332211.
				int colorWitAlpha = (color & 0xff0000) >> 16;
				int colorWitAlpha2 = ((color) & 0xff) << 16;
				int colorWitAlpha3 = (color) & 0xff00;
				int colorWitAlpha4 = alpha << 24;
				colorWitAlpha = colorWitAlpha | colorWitAlpha2 | colorWitAlpha3 | colorWitAlpha4;
				setHintTextColor(colorWitAlpha);
			}
		});
	}

	@Override
	public void setFontSizeAdjuster(AndroidUI.FontSizeAdjuster adjuster) {
		this.adjuster = adjuster;
	}

	public void closeKeyboard__N() {
		InputMethodManager inputMethodManager = (InputMethodManager) spratAndroid.getSystemService("input_method");
		IBinder windowToken = getWindowToken();
		inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
	}

	public void showKeyboard__N() {
		InputMethodManager inputMethodManager = (InputMethodManager) spratAndroid.getSystemService("input_method");
		IBinder windowToken = getWindowToken();
		inputMethodManager.showSoftInput(this, 0);
	}

	public void setFocus__N() {
		SpratAndroidActivity.runUiOperation(new Runnable() {
			@Override
			public void run() {
				// If the field is not shown, only the request is remembered, for
				// updateFocusStatus.
				if (focusEnabled) {
					if (isShown()) {
						focus_requested = false;
						setSelection(getText().length());
						requestFocus();

						InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService("input_method");
						inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
					} else {
						focus_requested = true;
					}
				}
			}
		});

	}

	public void updateFocusStatus() {
		// Retries a remembered focus request after 500 ms; setFocus__N sets the flag again if the
		// field is still not shown.
		if (focus_requested) {
			postDelayed(new Runnable() {
				public void run() {
					SpEditText.this.setFocus__N();
				}
			}, 500);

		}
	}

	public void setEnableUpperCase__N(final boolean value) {
		// Affects only later edits; text already in the field is not uppercased until it changes.
		upperCaseEnabled = value;
	}

	@Override
	public void animate__N(long uiObject, String property, String endValue, int ease, int duration, long eventJniRef) {
		androidUi.animate(this, uiObject, property, endValue, ease, duration, eventJniRef);
	}

	@Override
	public void revealAnimate__N(long uiObject, String property, int revealCenterX, int revealCenterY, int from, int to, long eventJniRef) {
		androidUi.revealAnimate(this, uiObject, property, revealCenterX, revealCenterY, from, to, eventJniRef);
	}

	public void notifyTextToNativeSide(long ref, String value) {
		// Empty text refreshes the clear button so it hides.
		if (value.length() == 0)
			updateClearButton();
		notifyNativeText(ref, value);
	}

	public void setIsPassword__N(final boolean passwrod) {
		// Stored at once so that attachment and the font and foreground updates can apply the
		// password transformation again.
		isPassword = passwrod;
		spratAndroid.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (passwrod) {
					setTransformationMethod(PasswordTransformationMethod.getInstance());
				} else {
					setTransformationMethod(null);
				}
			}
		});
	}

	public void setInputType__N(int input) {
		KeyboradInputType = input;
		final int inputValue = input;
		spratAndroid.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Unlisted codes fall back to plain text input.
				switch (inputValue) {
				case 1:
					setInputType(InputType.TYPE_CLASS_TEXT);
					break;

				case 4:
					setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
					break;

				case 5:
					setInputType(InputType.TYPE_CLASS_NUMBER);
					break;

				case 6:
					setInputType(InputType.TYPE_CLASS_PHONE);
					break;

				case 8:
					setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					break;

				case 9:
					setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
					break;

				case 11:
					setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
					break;

				case 12:
					setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
					break;

				case 13:
					setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
					break;

				case 14:
					setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
					break;

				case 15:
					setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
					break;

				case 16:
					setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
					break;

				case 17:
					setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					break;

				case 18:
					setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
					break;

				case 19:
					setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
					break;

				case 20:
					setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE);
					break;

				case 21:
					setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
					break;

				case 22:
					setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
					break;

				case 23:
					setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
					break;

				case 24:
					setInputType(InputType.TYPE_CLASS_DATETIME);
					break;

				case 25:
					setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
					break;

				case 26:
					setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
					break;

				default:
					setInputType(InputType.TYPE_CLASS_TEXT);
					break;
				}
			}
		});
	}

	public native void notifyNativeText(long ref, String str);

	@Override
	public void setHtmlTextValue__N(String value) {
	}

	@Override
	public void setRippleEffectColor__N(int value) {
		setRippleEffectColor(value);
	}

	@Override
	public void setRippleEffectEnabled__N(boolean value) {
		setRippleEffectEnabled((View) this, value);
	}

	@Override
	public void setRippleEffectMask__N(String value) {
		setRippleEffectMask(value);
	}

	/**
	 * Uses the same red/blue swap and full alpha as the placeholder color, and applies only on API
	 * 21 and above. The new color takes effect the next time a ripple is built.
	 */
	void setRippleEffectColor(int color) {
		if (Build.VERSION.SDK_INT >= 21) {
			int alpha = 255;
			int colorWitAlpha = (color & 0xff0000) >> 16;
			int colorWitAlpha2 = ((color) & 0xff) << 16;
			int colorWitAlpha3 = (color) & 0xff00;
			int colorWitAlpha4 = alpha << 24;
			colorWitAlpha = colorWitAlpha | colorWitAlpha2 | colorWitAlpha3 | colorWitAlpha4;
			color = colorWitAlpha;

			int states[][] = {{android.R.attr.state_enabled}};
			int colors[] = {color};
			rippleColorState = new ColorStateList(states, colors);
		}
	}

	void setRippleEffectEnabled(final View v, boolean value) {
		if (Build.VERSION.SDK_INT >= 21) {
			rippleEnabled = value;
			Drawable list = v.getBackground();
			// Wraps the current background in a new RippleDrawable unless it is already the
			// ripple. The default color is opaque white, and the earlier background is kept for
			// removal.
			if (value && (rippleDrawable == null || list == null || (list != null && rippleDrawable != null && !list.equals(rippleDrawable)))) {
				if (rippleColorState == null) {
					int states[][] = {{android.R.attr.state_enabled}};
					int colors[] = {0xFFFFFFFF};
					rippleColorState = new ColorStateList(states, colors);
				}
				rippleDrawable = new RippleDrawable(rippleColorState, list, rippleMask);
				rippleContent = list;

				SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {
					public void run() {
						v.setBackground(rippleDrawable);
						if (value)
							v.setClickable(true);
					}
				});
			} else if (!value && rippleDrawable != null && list == rippleDrawable) {
				androidUi.removeRipple(v, rippleDrawable, rippleContent);
			}
		}
	}

	void setRippleEffectMask(String value) {
		if (value == null) {
			rippleMask = null;
		} else {
			boolean fromNetwork = false;
			// A name with this prefix, or any name on an emulator, is loaded as a bitmap through
			// the activity. Any other name is looked up as a drawable resource.
			if (value.startsWith("temp_adwnMx_"))
				fromNetwork = true;

			if (fromNetwork || SpratAndroidActivity.getInstance().isemulator) {
				Bitmap iconBitmap = SpratAndroidActivity.getInstance().getBitmap(value);
				if (iconBitmap != null)
					rippleMask = new BitmapDrawable(iconBitmap);
			} else {
				if (value.length() > 0) {
					// Drops the extension and lowercases the name, so "Mask.png" looks up "mask".
					// An id of 0 leaves the previous mask in place.
					if (value.contains("."))
						value = value.substring(0, value.indexOf('.'));
					value = value.toLowerCase();
					Context context = SpratAndroidActivity.getInstance();
					int id = context.getResources().getIdentifier(value, "drawable", context.getPackageName());
					if (id != 0)
						rippleMask = SpratAndroidActivity.getInstance().getResources().getDrawable(id);
				}
			}
		}
	}

	@Override
	public void addGesture__N(String gestureId, String type, String direction, int requiredTouches, int requiredTaps) {
	}

	@Override
	public void removeGesture__N(String gestureId) {
	}

	@Override
	public boolean isPinchEnabled() {
		return false;
	}

	@Override
	public void setPinchEnabled(boolean value) {
	}

	@Override
	public void setAccessibilityIdentifier__N(String identifier) {
		int id;
		// getIdentifier returns 0 for an unknown name, and that 0 becomes the view id.
		id = getResources().getIdentifier(identifier, "id", spratAndroid.getPackageName());
		setId(id);
	}


}
