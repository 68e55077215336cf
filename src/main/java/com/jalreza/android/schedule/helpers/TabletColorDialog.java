/*
 * Lets the user pick a category color on a ColorPickerView and edit the category's title. The
 * picker's change listener keeps colValue up to date, so Set reports the last color touched, or
 * the starting color if none was touched. On Set, a non-blank title sends the color and title to
 * the ColorDialogListener and closes the dialog. A blank title shows a toast and keeps the dialog
 * open. The picker's size is derived from the screen height.
 */
package com.jalreza.android.schedule.helpers;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.jalreza.android.schedule.Constants;
import com.jalreza.android.schedulelib.R;

/**
 * Class for show Color picker dialog
 */
public class TabletColorDialog extends Dialog {

	private Context context;
	private View colorDialogView;
	private View btnOK;
	private View btnCancel;
	
	private EditText etTitle;
	
	/**
	 * Current color. The constructor replaces this default with the caller's starting value, and
	 * the picker callback overwrites it on every change.
	 */
	private int colValue = Constants.CALENDARS_CATEGORY_COLOR;
	private String titleValue = "";
	
	/**
	 * Called only from the Set button, and only with a non-blank title.
	 */
	private final ColorDialogListener colorListener;

    
	/**
     * Constructor with parameters: color value, category title, color dialog listener
     */
	public TabletColorDialog(Context context, int colValue, String titleValue, ColorDialogListener colorListener) {
		super(context, R.style.Theme_Dialog_Translucent);
		this.context=context;
		this.colValue = colValue;
		this.titleValue = titleValue;
		this.colorListener = colorListener;
		buildDialog();
	}

	private void buildDialog() {
		
		/* Build color picker dialog */
		LayoutInflater lf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		colorDialogView = lf.inflate(R.layout.tablet_dialog_color, null);
		// Writes each picked color into colValue, so no extra read from the picker is needed on
		// Set.
		ColorPickerView.OnColorChangedListener colorChangedListener =new ColorPickerView.OnColorChangedListener() {
            public void colorChanged(int color) {
                colValue = color;
            }
        };
        
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		Display display = wm.getDefaultDisplay();
		int screen_height = display.getHeight();

		// The picker scale is 18% of the screen height, multiplied before dividing to keep integer
		// precision: a height of 1280 gives 1280*18/100 = 230.
		int picker_size = screen_height*18/100;
		
		ColorPickerView cpv = (ColorPickerView) colorDialogView.findViewById(R.id.colorpicker);
		cpv.setPickerScale(picker_size);
		cpv.invalidate();
		// The centre shows the starting color, matching colValue before any change.
		cpv.setCenterColor(colValue);
        cpv.setOnColorChangedListener(colorChangedListener);
        
        etTitle = (EditText) colorDialogView.findViewById(R.id.etDialogCategoryTitle);
        etTitle.setText(titleValue);
        
        // Focusing the title field and forcing the soft keyboard lets the user type a name
        // straight away.
        etTitle.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(etTitle, InputMethodManager.SHOW_FORCED);

		
        btnOK = colorDialogView.findViewById(R.id.dialogSet);
        btnCancel = colorDialogView.findViewById(R.id.dialogCancel);
        
		btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The blank check uses the trimmed text, but the untrimmed text is what the
            	// listener receives: " Work " passes and is reported as " Work ".
            	titleValue = etTitle.getText().toString();
            	if(titleValue.trim().length() == 0){
            		Toast toast = Toast.makeText(context.getApplicationContext(), R.string.settings_categories_noname_message, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();	
            	}else{
            		colorListener.onClick(colValue, titleValue);
            		dismiss();
            	}
            }
        });
		
		// Cancel closes without calling the listener, so the color and title changes are dropped.
		btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	dismiss();
            }
        });
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(colorDialogView);
	}
	
    
	/**
     * Interface for callback
     */
    public interface ColorDialogListener {
        void onClick(int value, String name);
	}

	

}
