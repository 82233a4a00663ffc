package jp.ralrerel.majan43;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

/**
 * The entry field of the ranking comment: at most 20 characters, and emoji are left out of what
 * is typed or set.
 */
class NoEmojiEditText extends EditText {
    private static final int MAX_LENGTH = 20;

    NoEmojiEditText(Context context) {
        super(context);
        setFilters(new InputFilter[] {new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                    int dstart, int dend) {
                StringBuilder kept = new StringBuilder();
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    int type = Character.getType(c);
                    // Emoji outside the BMP come as surrogate pairs; those inside are symbols.
                    if (type != Character.SURROGATE && type != Character.OTHER_SYMBOL) {
                        kept.append(c);
                    }
                }
                return kept.length() == end - start ? null : kept;
            }
        }, new InputFilter.LengthFilter(MAX_LENGTH)});
    }
}
