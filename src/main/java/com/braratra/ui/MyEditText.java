/*
 * A text field for composing a post. It reports a character typed after "@" or "#", and any pure
 * deletion, to optional listeners, and keeps a linked counter of characters left out of 140. Each
 * listener is set through its setter and stays null until then. Every check runs inside
 * onTextChanged.
 */
package com.braratra.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import com.braratra.R;

public class MyEditText extends EditText { 
    private TextView charCounterText = null;  
    private boolean appendCharLeftText = false; 

    public MyEditText(Context context, AttributeSet attrs, int defStyle) {  
      super(context, attrs, defStyle);  
      setBackgroundResource(R.drawable.sendtweet_input_box); 
    }  

    public MyEditText(Context context, AttributeSet attrs) {  
      super(context, attrs);  
      setBackgroundResource(R.drawable.sendtweet_input_box); 
    }  

    /**
     * Unlike the attribute constructors, this one keeps the default background.
     */
    public MyEditText(Context context) {  
      super(context); 
    }  

    private OnATButtonListener myButtonATListener = null;  
    /**
     * Receives only the single character typed right after "@".
     */
    public abstract static class OnATButtonListener {  
      public abstract void buttonPress(String last_char);  
    }  
    public void setATKeyListener(OnATButtonListener myButtonListener) {  
      this.myButtonATListener = myButtonListener;  
    } 
    
    private OnHashButtonListener myButtonHashListener = null;  
    /**
     * Receives "#" together with the character typed after it.
     */
    public abstract static class OnHashButtonListener {  
      public abstract void buttonPress(String last_char);  
    }  
    public void setHashKeyListener(OnHashButtonListener myButtonListener) {  
      this.myButtonHashListener = myButtonListener;  
    }
    
    private OnEmptyTextFieldListener myButtonTextFieldListener = null;  
    /**
     * Called on any change that removes characters and inserts none.
     */
    public abstract static class OnEmptyTextFieldListener {  
      public abstract void emptyText();  
    }  
    public void setEmptyFieldListener(OnEmptyTextFieldListener myButtonListener) {  
      this.myButtonTextFieldListener = myButtonListener;  
    }
       
    @Override  
    public void onFocusChanged(boolean focused, int direction,  
      Rect previouslyFocusedRect) {  
      super.onFocusChanged(focused, direction, previouslyFocusedRect);  
    }  
    
    /**
     * before and after count the characters replaced and inserted at start; each test needs text
     * to have grown and the change to end at the last character.
     */
    @Override  
    public void onTextChanged(CharSequence text, int start, int before, final int after) {  
      super.onTextChanged(text, start, before, after);
      try{
	      // Checks the second-to-last character when the change ends at the end of the text, so this
	      // fires after one character is typed following "@". Example: "hi @j" passes "j".
	      if(after>before && 
	    		  start+after == text.length() &&
	    		  text.length()>1 && 
	    		  text.subSequence(text.length()-2,text.length()-1).toString().equals("@")) {  
	        Log.i("MyEditText", "AT Char detected");
	        // make sure this listener is set  
	        if (myButtonATListener != null) {  
	          myButtonATListener.buttonPress(text.subSequence(text.length()-1,text.length()).toString());  
	        }  
	      } 
	      // Example: "go #a" passes "#a", two characters, unlike the "@" case.
	      if(after>before && 
	    		  start+after == text.length() &&
	    		  text.length()>1 && 
	    		  text.subSequence(text.length()-2,text.length()-1).toString().equals("#")) {  
	        Log.i("MyEditText", "Hash detected");
	        // make sure this listener is set  
	        if (myButtonHashListener != null) {  
	          myButtonHashListener.buttonPress(text.subSequence(text.length()-2,text.length()).toString());   
	        }  
	      } 
	      // A single backspace in "abc" (before 1, after 0) also triggers this, not only clearing
	      // the whole field.
	      if(before>after && after == 0 && myButtonTextFieldListener != null) {  
		        Log.i("TweetEntryField", "Reset reply status");  
		        myButtonTextFieldListener.emptyText();      
	      } 
	      // Goes negative past 140: a 150-character text shows -10.
	      Integer chars = 140-text.toString().length();
	      if(charCounterText!=null&&chars<=140){
	    	  charCounterText.setText(chars.toString()+(appendCharLeftText?" "+getContext().getText(R.string.info_chars_left):""));
	      }
      } catch(Exception e){
      }
    }  
    public void setCharCounterText(TextView charCounterText) {
    	this.charCounterText = charCounterText;
    }
    public TextView getCharCounterText() {
    	return charCounterText;
    }
    /**
     * When true, the counter number is followed by a space and the chars-left string.
     */
    public void setAppendCharLeftText(boolean appendCharLeftText) {
    	this.appendCharLeftText = appendCharLeftText;
    }
    public boolean isAppendCharLeftText() {
    	return appendCharLeftText;
    }
    
  }
