/*
 * Shows a pop-up list of menu entries, each with text and an optional icon, and reports the tapped
 * entry's actionTag to a listener. Callers add entries through addItem, which stores them in an
 * IconMenuAdapter. createMenu builds an AlertDialog on that adapter, pins it to the bottom-left
 * corner and shows it at once. The showing flag and the menu field are shared state: createMenu
 * sets them, and cleanup clears them when the dialog is cancelled, when this menu is dismissed, or
 * when key code 82 is pressed.
 */
package io.prirevo.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsoluteLayout;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class IconContextMenu implements  DialogInterface.OnCancelListener,     
                                         DialogInterface.OnDismissListener {
    
    /**
     * The activity is used as the Context for views and dialogs, as the source of icon bitmaps and
     * for display resources.
     */
    private SpratAndroidActivity spratAndroid;
    private IconMenuAdapter menuAdapter = null;
    private Dialog menu;
    /**
     * Passed to TextView.setMinHeight, so it is a pixel value, not a density-independent one.
     */
    private static final int LIST_PREFERED_HEIGHT = 65;
    private int dialogId = 0;
    /**
     * Set to true just before the dialog is shown, and set back to false only by cleanup, which
     * uses it to make repeated calls do nothing.
     */
    private boolean showing = false;
    private IconContextMenuOnClickListener clickHandler = null;  
    /**
     * One shared instance, used by every menu item to turn a bitmap into a Drawable.
     */
    private static AndroidUI androidUi = new AndroidUI();

    

    public IconContextMenu(SpratAndroidActivity spratAndroid, int id) {
        this.spratAndroid = spratAndroid;
        this.dialogId = id;
        this.menuAdapter = new IconMenuAdapter((Context) this.spratAndroid);
    }
    
    public boolean isShowing() {
        return this.showing;
    }

    
    /**
     * Each added entry makes the adapter measure all entries again.
     */
    public void addItem(Resources res, CharSequence title, String imagePath, long actionTag) {
        this.menuAdapter.addItem(
                new IconContextMenuItem(res, title, imagePath, actionTag));
    }

    public void addItem(Resources res, int textResourceId, String imagePath , long actionTag) {
        this.menuAdapter.addItem(
               new IconContextMenuItem(res, textResourceId, imagePath, actionTag));
    }

    public void setOnClickListener(IconContextMenuOnClickListener listener) {
        this.clickHandler = listener;        
    }
    
    /**
     * Builds the dialog and shows it before returning, so every entry and the listener's owner
     * should be ready before this call.
     */
    public Dialog createMenu(String menuItitle) {
        
        AlertDialog.Builder builder = new AlertDialog.Builder( (Context) this.spratAndroid);
        builder.setTitle(menuItitle);
        builder.setAdapter(this.menuAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialoginterface, int i) {
                // i is the adapter position. The listener is read only at click time, so it may be
                // set after the menu is created. If it is null, the click is ignored.
                IconContextMenuItem item = (IconContextMenuItem) menuAdapter.getItem(i);
                if(clickHandler != null) {
                    clickHandler.onClick( item.actionTag);
                }                
            }       
        });
        

        builder.setInverseBackgroundForced(true);
        
        AlertDialog dialog = builder.create();
        dialog.setOnCancelListener(this);
        dialog.setOnDismissListener(this);

        
        // Gravity BOTTOM|LEFT with x and y of 0 places the dialog flush against the bottom-left
        // corner of the window.
        WindowManager.LayoutParams WMLP = dialog.getWindow().getAttributes();
        WMLP.gravity = Gravity.BOTTOM|Gravity.LEFT; 
        WMLP.x = 0;
        WMLP.y = 0;
        dialog.getWindow().setAttributes(WMLP);

       
        this.menu = dialog;
        this.menu.setOnKeyListener(k);
        this.showing = true;
        this.menu.show();
        return dialog;
    }
    
    public interface IconContextMenuOnClickListener {
        public void onClick( long actionTag);        
    }
    
    protected class IconContextMenuItem   {
        public CharSequence text;
        public Drawable image;
        public long actionTag;
      
        /**
         * The text comes from a string resource. The image is built only when imagePath is
         * non-null and the activity returns a bitmap for it, and otherwise stays null.
         */
        public IconContextMenuItem(Resources res, int textResourceId,
                                   String imagePath , long actionTag) {            
            this.text = res.getString(textResourceId);
            if( imagePath != null) {
                Bitmap bitmap = spratAndroid.getBitmap(imagePath); 
                if( bitmap != null) {
                    this.image = IconContextMenu.androidUi.createDrawable(spratAndroid.getResources(), 1.0f, 0, 0, bitmap);
                }
            } else {
                    this.image = null;
            }
            this.actionTag = actionTag;
        }

        public IconContextMenuItem(Resources res, CharSequence title,
                                   String imagePath , long actionTag) {            
            // The title is used as given. The res argument plays no part in this constructor.
            this.text = title;
            if(imagePath != null) {
                Bitmap bitmap = spratAndroid.getBitmap(imagePath);
                if(bitmap != null) {
                    this.image = IconContextMenu.androidUi.createDrawable(spratAndroid.getResources(), 1.0f, 0, 0, bitmap);
                }
            } else {
                this.image = null;
            }
            this.actionTag = actionTag;            
        }

    }

    protected class IconMenuAdapter extends BaseAdapter {
        private Context context = null;
        private ArrayList<IconContextMenuItem> mItems = new ArrayList<IconContextMenuItem>();
        private int maxPadding = 0;
        /**
         * Tallest text line height or icon height seen so far. It only ever grows, and getView
         * uses it as the height of every row's icon.
         */
        private int maxHeight = 0;

        public IconMenuAdapter(Context context) {
            this.context = context;
        }
        
        /**
         * Position 0 seeds maxPadding with the default text padding. Then, for every entry that
         * has an icon, both maxima are raised. Example: icons 48 and 64 pixels tall with a text
         * line height of 30 give a maxHeight of 64.
         */
        public void addItem(IconContextMenuItem menuItem) {
            this.mItems.add(menuItem);
            // Builds a throwaway row with a null parent only to measure it. Reading child 0 relies
            // on getView adding the TextView first.
            AbsoluteLayout a = (AbsoluteLayout) this.getView(0, null, null);
            TextView t = (TextView) a.getChildAt(0);
            this.maxPadding = t.getPaddingLeft();
            for (int i = 0; i < this.mItems.size(); i++) {
                IconContextMenuItem icm = this.mItems.get(i);
                if (icm.image != null) {
                    int padding = icm.image.getMinimumWidth();
                    a = (AbsoluteLayout) this.getView(i, null, null);
                    t = (TextView) a.getChildAt(0);
                    int textHeight = t.getLineHeight();
                    int imageHeight = icm.image.getMinimumHeight();
                    if (padding > this.maxPadding) {
                        this.maxPadding = padding;
                    }
                    if (textHeight > this.maxHeight) {
                        this.maxHeight = textHeight;
                    }
                    if(imageHeight > this.maxHeight) {
                        this.maxHeight = imageHeight;
                    }
                }
            }
        }

        public int getCount() {
            return this.mItems.size();
        }

        public Object getItem(int position) {
            return this.mItems.get(position);
        }

        /**
         * The item id is the entry's actionTag, not its position.
         */
        public long getItemId(int position) {
            IconContextMenuItem item = (IconContextMenuItem) getItem(position);
            return item.actionTag;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            IconContextMenuItem item = (IconContextMenuItem) getItem(position);
            AbsoluteLayout rl;
            TextView temp;
            ImageView im;
            Resources res = spratAndroid.getResources();
            
            // A new row is an AbsoluteLayout holding the TextView as child 0 and the ImageView as
            // child 1. The else branch reuses rows on the assumption of that order.
            if ( convertView == null ) {

                rl = new AbsoluteLayout((Context) spratAndroid);
                AbsListView.LayoutParams param = 
                                                 new AbsListView.LayoutParams(
                                                 AbsListView.LayoutParams.MATCH_PARENT,
                                                 AbsListView.LayoutParams.WRAP_CONTENT);

                rl.setLayoutParams(param); 
               
                
                // TextView
                temp = new TextView(context);
                // 15 dp on each side. At a display density of 2.0, toPixel returns 30.0, which
                // becomes 30 pixels.
                temp.setPadding( (int) toPixel(res, 15), 0, (int) toPixel(res, 15), 0);
                temp.setGravity(Gravity.CENTER_VERTICAL);
               
                
                // Use inverse text color
                Resources.Theme th = context.getTheme();
                TypedValue tv = new TypedValue();
                // The large inverse text appearance is applied only if the theme resolves that
                // attribute.
                if( th.resolveAttribute(android.R.attr.textAppearanceLargeInverse, tv, true ) ) {
                    temp.setTextAppearance( context , tv.resourceId);
                }
                temp.setMinHeight( LIST_PREFERED_HEIGHT );
               
                // ImageView
                im = new ImageView(context);

                rl.addView(temp);
                rl.addView(im);
            } else {
                rl = (AbsoluteLayout) convertView;
                temp = (TextView) rl.getChildAt(0);
                im = (ImageView) rl.getChildAt(1);                
            }
            // Setting this on every call matters for reused rows: an entry without an icon sets a
            // null drawable, which clears the old icon.
            im.setImageDrawable(item.image);
            temp.setText(item.text);
            // Both children sit at (0,0). The text fills the row, and the icon keeps its own width
            // with a height of maxHeight, drawn over the text's left padding.
            AbsoluteLayout.LayoutParams l = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, AbsoluteLayout.LayoutParams.MATCH_PARENT,
                                                0, 0);
            AbsoluteLayout.LayoutParams l1 = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.MATCH_PARENT,
                    0, 0);
            l1.height = this.maxHeight;
            im.setLayoutParams(l1);
            temp.setLayoutParams(l);
            
            return rl;
        }
        
        private float toPixel(Resources res , int dip) {
            // Converts a dp value to pixels using the display density of the given resources.
            float px = TypedValue.applyDimension(
                  TypedValue.COMPLEX_UNIT_DIP, 
                  dip, 
                  res.getDisplayMetrics());
            return px;
        }
    }


    public void onCancel(DialogInterface dialog) {        
        cleanup();
    }

    public void onDismiss(DialogInterface dialog) {
        // A dismiss from an older dialog, replaced by a later createMenu call, does not clear the
        // current menu.
        if (dialog == this.menu) {
            cleanup();
        }
    }


    private void cleanup() {
        // Cancelling a dialog also dismisses it, so this can be reached twice. The flag makes the
        // second call do nothing.
        if(this.showing) {
            this.menu.dismiss();
            this.menu = null;
            this.showing = false;
        }
    }
    
    private DialogInterface.OnKeyListener k = new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface dialog,
                             int keyCode,
                             KeyEvent event) {
            boolean returnValue = false;            
            // Only when the menu is open does this close it and return true to consume the key.
            // Later events for the same key, such as the key-up, then return false because showing
            // is already false.
            if(keyCode == 82 && menu != null &&  showing) {
                cleanup(); 
                returnValue = true;
            }
            return returnValue;
        }
    };
}
