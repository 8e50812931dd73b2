package com.obvonex.drivers.paycard.settings;

import android.util.Log;

/**
 * Тип опции - Спинер. 
 */
public class OptionItemSpinner extends OptionItem {

	/** Выбранный элемент. */
	private int selectedItem;
	
	/** Подсказка. */
	private String prompt;
	
	/** Массив отображаемых строк элементов. */
	private String[] arrStrings;
	
	/** Массив значений элементов. */
	private String[] arrValues;
	
	/** Первый установленный элемент. */
	private int firstValue = -1;
	
	/**
	 * конструктор.
	 *
	 * @param name the name
	 * @param text the text
	 * @param textHint the text hint
	 */
	public OptionItemSpinner(String name,String text, String textHint) {
		super(name, text, textHint);
		this.type = itemType.itSpinner;
	}

	/**
	 * Gets the prompt.
	 *
	 * @return the prompt
	 */
	public String getPrompt() {
		return prompt;
	}
	
	/**
	 * Gets the selected item.
	 *
	 * @return the selected item
	 */
	public int getSelectedItem() {
		return selectedItem;
	}

	/**
	 * Gets the value as string.
	 *
	 * @return the value as string
	 */
	@Override
	public String getValueAsString() {
		// An index outside the values, such as -1 after nothing is selected, gives "".
		if ((selectedItem >=0) && (selectedItem < arrValues.length)) {
			return arrValues[selectedItem];
		} else {
			return "";
		}
	}
	
	/**
	 * Gets the values.
	 *
	 * @return the values
	 */
	public String[] getValues() {
		// Returns the display captions, not the stored values.
		return arrStrings;
	}
	
	/**
	 * Checks if is value changed.
	 *
	 * @return true, if is value changed
	 */
	public boolean isValueChanged() {
		// Reports no change until a first selection is recorded; after that it compares with that
		// first one.
		if (firstValue == -1) {
			return false;
		} else {
		    if (firstValue == selectedItem) {
			    return false;
			}
			else {
				return true;
			}
		}
	}
	
	/**
	 * Sets the prompt.
	 *
	 * @param prompt the new prompt
	 */
	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}


	/**
	 * Sets the selected item.
	 *
	 * @param position the new selected item
	 */
	public void setSelectedItem(int position) {
		// Only the first selection is kept as the base for isValueChanged.
		if (firstValue == -1) {
			firstValue = position;
		}		
		selectedItem = position;		
	}
	
	/**
	 * Sets the value as string.
	 *
	 * @param s the new value as string
	 */
	@Override
	public void setValueAsString(String s) {
		try {
			// A null or unknown value matches nothing and leaves the selection as it was, 0 for a
			// new item.
			for (int i = 0; i < arrValues.length; i ++) {
			    if (arrValues[i].equals(s)) {
				    if (firstValue == -1) {
						firstValue = i;
					}		
				    selectedItem = i;
				    break;
			    }
			}	
		}
		catch(NumberFormatException e) {
			Log.d("spinner", String.format("error parsing %s", s));
			firstValue = 0;
		    selectedItem = 0;
		 }		
	}
	
	/**
	 * Sets the values.
	 *
	 * @param labels the captions shown
	 * @param values the values stored
	 */
	public void setValues(String[] labels, String[] values) {
		// Captions and values are matched by index and must have the same length.
		this.arrStrings = labels;		
		this.arrValues = values;
	}
	
}
