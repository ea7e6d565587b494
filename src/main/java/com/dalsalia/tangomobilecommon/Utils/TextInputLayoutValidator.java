/*
 * Checks the text of a Material TextInputLayout and shows errors on it. Each validator registers
 * itself as a text watcher on the field, so any edit clears the shown error. validate first checks
 * that the field is not empty, then that its whole text matches a regular expression. Builder
 * gathers one email field and any number of required fields, and checks them all in one call.
 */
package com.dalsalia.tangomobilecommon.Utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;

import com.dalsalia.tangomobilecommon.R;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextInputLayoutValidator implements TextWatcher {
    private TextInputLayout textInputLayout;
    private Context context;

    public TextInputLayoutValidator(Context context, TextInputLayout textInputLayout) {
        this.textInputLayout = textInputLayout;
        this.context = context;
        // The layout has to already contain an EditText, or this line fails on null.
        this.textInputLayout.getEditText().addTextChangedListener(this);
    }

    private boolean patternMatches(String pattern, String control) {
        Pattern compiledPattern = Pattern.compile(pattern);
        Matcher matcher = compiledPattern.matcher(control);
        if(!matcher.matches()) {
            setErrorMessage(R.string.login_error_character_error);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        this.textInputLayout.setError(null);
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    /**
     * The error is cleared first, so only this check's result stays on screen. An empty field
     * shows the empty-text error and never reaches the pattern.
     */
    public boolean validate(String pattern) {
        textInputLayout.setError(null);
        if(isEmpty()) {
            return false;
        }
        String control = textInputLayout.getEditText().getText().toString();
        return patternMatches(pattern, control);
    }

    public boolean isEmpty() {
        if (textInputLayout.getEditText().length() == 0) {
            setErrorMessage(R.string.login_error_empty_text);
            return true;
        } else {
            return false;
        }
    }

    private void setErrorMessage(int errorMessage) {
        textInputLayout.setError(context.getString(errorMessage));
    }

    public static class Builder {
        private final Context context;
        /**
         * Only one "@" is allowed, with at least one allowed character on each side. No dot is
         * needed after it, so "a@b" passes and "a b@c" fails.
         */
        private final String emailPattern = "^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+$";
        private TextInputLayoutValidator emailValidator;
        private List<TextInputLayoutValidator> inputLayoutValidators = new ArrayList<>();
        public Builder(Context context) {
            this.context = context;
        }

        public Builder add(TextInputLayout textInputLayout) {
            inputLayoutValidators.add(new TextInputLayoutValidator(context, textInputLayout));
            return this;
        }

        public Builder setEmail(TextInputLayout textInputLayout) {
            emailValidator = new TextInputLayoutValidator(context, textInputLayout);
            return this;
        }

        /**
         * setEmail must have been called first, since the email validator is used without a null
         * check. The non-short-circuit "&" is used, and every field's isEmpty is called whatever
         * the result so far, so each empty field gets its error shown. The result is true only
         * when the email matches and no required field is empty.
         */
        public boolean validate() {
            boolean isValid = emailValidator.validate(emailPattern);
            for(TextInputLayoutValidator inputValidator : inputLayoutValidators) {
                boolean isInputEmpty = inputValidator.isEmpty();
                isValid = isValid & !isInputEmpty;
            }
            return isValid;
        }
    }

}
