/*
 * Builds a full-screen text entry on top of FullScreenDialog. openInput configures an instance and
 * shows it; onCreate then copies the stored settings (input type, length limit, line mode, hint,
 * starting text) onto the layout's EditText; confirming goes through onOk, which runs the
 * Validator before the base class tells the listener and closes. The settings that shape the
 * EditText are read only once, in onCreate, so they must be set before the dialog is first shown.
 * Once the EditText exists, getInput reads it instead of the stored input.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.elvator.common.Speaker;
import com.elvator.support.R;

/**
 * Full-screen text input. Confirming (right fling, OK key, or the keyboard's enter/done) checks the
 * text with the Validator: an error is spoken and the dialog stays open, otherwise the listener
 * gets onResult(true).
 */
public class InputDialog extends FullScreenDialog {

    public interface IInputHandler {
        void onInput(String input);
    }

    /** Accepts any non-empty text. */
    public static Validator DefaultValidator = new Validator() {
        @Override
        public String getLimitString() {
            return "";
        }

        @Override
        public int getMaxLength() {
            // -1 fails the > 0 check in onCreate, so no length filter is installed.
            return -1;
        }

        @Override
        public boolean isMultiLine() {
            return false;
        }

        @Override
        public String isValid(String input) {
            // Text made only of whitespace also counts as empty, because "  " trims to length 0.
            if (input == null || input.trim().length() == 0) {
                return "输入内容不能为空";
            }
            return null;
        }
    };

    private final String prompt;
    private String input;
    private String hint;
    private boolean hintDefault = true;
    /**
     * Null is allowed. With null, onCreate skips the length and line settings, and onOk accepts
     * any text.
     */
    private Validator validator = DefaultValidator;
    private int inputType = InputType.TYPE_CLASS_TEXT;
    private boolean inputNumberFirst = false;
    private int inputNotSpeakKeyValue = 0;
    private EditText editText;

    protected InputDialog(Context context, String prompt) {
        super(context);
        this.prompt = prompt;
    }

    /**
     * hint is assigned directly rather than through a setter. A null validator passed here
     * replaces DefaultValidator and turns checking off.
     */
    public static void openInput(Activity activity, String prompt, String input, String hint, int inputType,
                                 Validator validator, final IInputHandler handler) {
        final InputDialog dialog = new InputDialog(activity, prompt);
        dialog.setInput(input);
        dialog.hint = hint;
        dialog.setInputType(inputType);
        dialog.setValidator(validator);
        dialog.setOnResultListener(new onResultListener() {
            @Override
            public void onResult(boolean confirmed) {
                if (confirmed && handler != null) {
                    // The handler runs only on confirm. The base onOk calls the listener before
                    // dismiss, so this reads the EditText content the user typed.
                    handler.onInput(dialog.getInput());
                }
            }
        });
        dialog.show();
    }

    public void setInput(String input) {
        this.input = input;
    }

    /** With true (the default) and no hint given, the prompt is shown as the hint. */
    public void setHintDefault(boolean hintDefault) {
        this.hintDefault = hintDefault;
    }

    public void setValidator(Validator validator) {
        this.validator = validator;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    /** With true the input starts as digits. */
    public void setInputNumberFirst(boolean inputNumberFirst) {
        this.inputNumberFirst = inputNumberFirst;
    }

    /** 0 speaks each typed text as it comes; any other value keeps quiet. */
    public void setInputNotSpeakKeyValue(int inputNotSpeakKeyValue) {
        this.inputNotSpeakKeyValue = inputNotSpeakKeyValue;
    }

    public String getInput() {
        if (editText != null) {
            return editText.getText().toString();
        }
        // Before onCreate this returns the stored text, or "" when none was set.
        return input == null ? "" : input;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_input);
        optTextViewText();
        compatIceCream(R.id.RelativeLayout);
        editText = (EditText) findViewById(R.id.input_text);
        // inputNumberFirst overrides inputType entirely, so the configured type is not applied.
        editText.setInputType(inputNumberFirst ? InputType.TYPE_CLASS_NUMBER : inputType);
        if (validator != null) {
            if (validator.getMaxLength() > 0) {
                // For example, getMaxLength() returning 11 caps the field at 11 characters, and
                // the filter cuts anything typed or pasted beyond that.
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(validator.getMaxLength())});
            }
            editText.setSingleLine(!validator.isMultiLine());
        }
        // An explicit hint wins. Without one, the prompt becomes the hint only when hintDefault is
        // true; otherwise the field has no hint.
        if (hint != null) {
            editText.setHint(hint);
        } else if (hintDefault) {
            editText.setHint(prompt);
        }
        if (input != null) {
            editText.setText(input);
            // Puts the cursor after the preset text so that typing appends to it.
            editText.setSelection(input.length());
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count > 0 skips deletions, and the subsequence is only the inserted text. For
                // example, typing 月 after 明 speaks 月, not 明月.
                if (inputNotSpeakKeyValue == 0 && count > 0) {
                    Speaker.getInstance().speak(s.subSequence(start, start + count).toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The enter key comes down and up; only one of the two confirms.
                if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
                    onOk();
                }
                // Returning true consumes every editor action, including the key-down half, so the
                // default handling does not also run.
                return true;
            }
        });
    }

    @Override
    protected void onOk() {
        // On an error this returns early, so neither the listener nor dismiss runs and the user
        // can correct the entry.
        String error = validator == null ? null : validator.isValid(getInput());
        if (error != null) {
            Speaker.getInstance().speak(error);
            return;
        }
        super.onOk();
    }

    @Override
    public String optPromptText() {
        // For example, prompt "name" with limit "max 8" gives "name,max 8". A null or empty limit
        // leaves the prompt alone.
        String limit = validator == null ? null : validator.getLimitString();
        if (limit == null || limit.length() == 0) {
            return prompt;
        }
        return prompt + "," + limit;
    }
}
