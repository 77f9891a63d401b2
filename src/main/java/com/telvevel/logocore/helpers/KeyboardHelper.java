/*
 * Builds a slot row and letter keys for one logo and keeps the typed state in arrays indexed by
 * slot. slotKeys holds the key placed by a tap; lockedLetters holds letters fixed by a hint and
 * wins over slotKeys when a letter is shown or submitted. type, clearSlot and applyHint change
 * these arrays, then call updateSlots to redraw. type and applyHint also call submitIfFull, which
 * reports the answer once no slot is empty. attach must run before any key can be typed, and the
 * key layout is rebuilt the same way each time from the logo id.
 */
package com.telvevel.logocore.helpers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.keyboard.KeyboardKey;
import com.telvevel.logocore.models.types.Logo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import app.resources.IdRes;
import app.resources.LayoutRes;

/**
 * The answer keyboard of a logo page in keyboard mode. Above the keys is one slot per letter or
 * digit of the answer (spaces break the words, other signs are shown as they are). The keys hold
 * the answer's letters mixed with some others, in an order fixed per logo; for the tutorial the
 * answer's letters come first, in order, so that step n points at key n - 1. A key tap puts its
 * letter into the first free slot, a tap on a filled slot gives the letter back, and once every
 * slot is filled the typed answer goes to the listener. Letters given by hints stay in their slot.
 */
public class KeyboardHelper {

    public interface Listener {
        void onAnswerSubmitted(String answerPart);
    }

    /**
     * Keys are sized to width / 8, so a row of 7 leaves one key's width spare.
     */
    private static final int KEYS_PER_ROW = 7;
    /**
     * At least two rows of keys, even for short answers.
     */
    private static final int MIN_KEYS = 14;
    /**
     * Counts spaces between words as well as letters.
     */
    private static final int MAX_SLOTS_PER_LINE = 10;
    private static final String FILLER_LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private final FragmentActivity activity;
    private final Logo logo;
    private final String answer;
    private Listener listener;
    private LinearLayout container;

    private final ArrayList<KeyboardKey> keys = new ArrayList<>();
    /** Answer positions that take a letter, in order. */
    private final ArrayList<Integer> slotPositions = new ArrayList<>();
    private final ArrayList<TextView> slotViews = new ArrayList<>();
    /** The key in each slot, or null. */
    private KeyboardKey[] slotKeys;
    /** The letter a hint fixed in each slot, or 0. */
    private char[] lockedLetters;
    /**
     * Together with keyRows, this is set by attach and read by getRowCount.
     */
    private int slotLines;
    private int keyRows;

    public KeyboardHelper(FragmentActivity activity, Logo logo) {
        this.activity = activity;
        this.logo = logo;
        // Upper-cased in the default locale; key letters, hint letters and the submitted text all
        // use this case.
        this.answer = logo.getName().toUpperCase(Locale.getDefault());
        for (int i = 0; i < answer.length(); i++) {
            // Digits take a slot too; spaces and other signs take none.
            if (Character.isLetterOrDigit(answer.charAt(i))) {
                slotPositions.add(i);
            }
        }
        slotKeys = new KeyboardKey[slotPositions.size()];
        lockedLetters = new char[slotPositions.size()];
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Builds the slots and keys into the page's keyboard_container. */
    public void attach(View holderView, boolean showTutorial) {
        container = holderView.findViewById(IdRes.keyboard_container);
        // Without the container nothing is built, and the key list stays empty.
        if (container == null) {
            return;
        }
        // attach may run again; earlier views and keys are dropped first.
        container.removeAllViews();
        keys.clear();
        slotViews.clear();

        int width = Config.getScreenWidth() - container.getPaddingLeft() - container.getPaddingRight();
        // Example: a width of 800 px gives keys of 800 / 8 = 100 px.
        int keySize = width / (KEYS_PER_ROW + 1);
        LayoutInflater inflater = LayoutInflater.from(activity);

        // answer slots, word by word, wrapped into lines
        List<List<Integer>> lines = splitLines();
        slotLines = lines.size();
        int longest = 1;
        for (List<Integer> line : lines) {
            longest = Math.max(longest, line.size());
        }
        // Slots shrink to fit the longest line. Example: width 800 and a 10-position line give
        // min(100, 80) = 80 px.
        int slotSize = Math.min(keySize, width / Math.max(longest, 1));
        for (List<Integer> line : lines) {
            LinearLayout row = newRow();
            for (int position : line) {
                TextView cell = (TextView) inflater.inflate(LayoutRes.keyboard_slot, row, false);
                cell.getLayoutParams().width = slotSize;
                cell.getLayoutParams().height = slotSize;
                char c = answer.charAt(position);
                if (c == ' ') {
                    cell.setVisibility(View.INVISIBLE);
                } else if (!Character.isLetterOrDigit(c)) {
                    cell.setText(String.valueOf(c));
                    cell.setBackgroundResource(0);
                } else {
                    // Maps the answer position to its slot index. slotViews are added in the same
                    // position order, so slotViews.get(slot) matches slot.
                    final int slot = slotPositions.indexOf(position);
                    slotViews.add(cell);
                    cell.setOnClickListener(v -> clearSlot(slot));
                }
                row.addView(cell);
            }
            container.addView(row);
        }

        // keys
        ArrayList<Character> letters = new ArrayList<>();
        for (int position : slotPositions) {
            letters.add(answer.charAt(position));
        }
        // Rounds answer letters plus 3 up to whole rows. Example: 4 letters give ceil(7 / 7) * 7 =
        // 7, raised to 14; 12 letters give ceil(15 / 7) * 7 = 21.
        int keyCount = Math.max(MIN_KEYS, (int) Math.ceil((letters.size() + 3) / (double) KEYS_PER_ROW) * KEYS_PER_ROW);
        // Seeded with the logo id, so fillers and shuffle come out the same on every attach of
        // that logo.
        Random random = new Random(logo.getLid());
        ArrayList<Character> fillers = new ArrayList<>();
        while (letters.size() + fillers.size() < keyCount) {
            fillers.add(FILLER_LETTERS.charAt(random.nextInt(FILLER_LETTERS.length())));
        }
        // The tutorial keeps answer letters first and in order; only normal play shuffles them
        // with the fillers.
        if (showTutorial) {
            letters.addAll(fillers);
        } else {
            letters.addAll(fillers);
            Collections.shuffle(letters, random);
        }
        keyRows = keyCount / KEYS_PER_ROW;
        LinearLayout row = null;
        for (int i = 0; i < letters.size(); i++) {
            // Starts a new row every 7 keys.
            if (i % KEYS_PER_ROW == 0) {
                row = newRow();
                container.addView(row);
            }
            TextView keyView = (TextView) inflater.inflate(LayoutRes.keyboard_key, row, false);
            keyView.getLayoutParams().width = keySize;
            keyView.getLayoutParams().height = keySize;
            keyView.setText(String.valueOf(letters.get(i)));
            // The click lambda needs the key it belongs to, which exists only after construction,
            // so it reads the key from a one-element array filled afterwards.
            final KeyboardKey[] holder = new KeyboardKey[1];
            holder[0] = new KeyboardKey(keyView, letters.get(i), v -> type(holder[0]));
            keys.add(holder[0]);
            row.addView(keyView);
        }
        // Shows any letters already locked by earlier hints in the new slot views.
        updateSlots();
    }

    private LinearLayout newRow() {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER);
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /** The answer's positions per slot line: whole words, a new line when a word does not fit. */
    private List<List<Integer>> splitLines() {
        List<List<Integer>> lines = new ArrayList<>();
        List<Integer> line = new ArrayList<>();
        List<Integer> word = new ArrayList<>();
        // Runs one past the end so the last word is flushed like one followed by a space.
        for (int i = 0; i <= answer.length(); i++) {
            if (i == answer.length() || answer.charAt(i) == ' ') {
                if (!word.isEmpty()) {
                    // Example: in "BURGER KING", KING needs 6 + 1 + 4 = 11 > 10, so it starts a
                    // new line. A word longer than 10 still gets a line of its own, unbroken.
                    if (!line.isEmpty() && line.size() + 1 + word.size() > MAX_SLOTS_PER_LINE) {
                        lines.add(line);
                        line = new ArrayList<>();
                    }
                    if (!line.isEmpty()) {
                        // Runs of spaces add only one space position, so extra spaces vanish from
                        // the slot layout.
                        line.add(i - word.size() - 1); // the space before the word
                    }
                    line.addAll(word);
                    word = new ArrayList<>();
                }
            } else {
                word.add(i);
            }
        }
        if (!line.isEmpty()) {
            lines.add(line);
        }
        return lines;
    }

    private void type(KeyboardKey key) {
        // A key already in a slot or given to a hint ignores taps.
        if (key.isUsed()) {
            return;
        }
        for (int slot = 0; slot < slotKeys.length; slot++) {
            // Fills the first slot that is neither filled nor locked; if none is free, the tap
            // does nothing.
            if (slotKeys[slot] == null && lockedLetters[slot] == 0) {
                slotKeys[slot] = key;
                key.setUsed(true);
                updateSlots();
                submitIfFull();
                return;
            }
        }
    }

    private void clearSlot(int slot) {
        // Also rejects -1, which indexOf gives for a position that takes no slot.
        if (slot < 0 || lockedLetters[slot] != 0 || slotKeys[slot] == null) {
            return;
        }
        slotKeys[slot].setUsed(false);
        slotKeys[slot] = null;
        updateSlots();
    }

    private void submitIfFull() {
        // Starts from the answer, so spaces and signs stay in place and only slot positions are
        // overwritten.
        StringBuilder typed = new StringBuilder(answer);
        for (int slot = 0; slot < slotKeys.length; slot++) {
            char c = lockedLetters[slot] != 0 ? lockedLetters[slot]
                    : slotKeys[slot] != null ? slotKeys[slot].getLetter() : 0;
            // Any empty slot stops the check, so nothing is sent until every slot has a letter.
            if (c == 0) {
                return;
            }
            typed.setCharAt(slotPositions.get(slot), c);
        }
        if (listener != null) {
            listener.onAnswerSubmitted(typed.toString());
        }
    }

    private void updateSlots() {
        for (int slot = 0; slot < slotViews.size(); slot++) {
            char c = lockedLetters[slot] != 0 ? lockedLetters[slot]
                    : slotKeys[slot] != null ? slotKeys[slot].getLetter() : 0;
            slotViews.get(slot).setText(c == 0 ? "" : String.valueOf(c));
            // Selected marks the slots a hint locked.
            slotViews.get(slot).setSelected(lockedLetters[slot] != 0);
        }
    }

    /**
     * Fixes the letters a hint gives. hintState is the answer with "_" for the letters not given
     * ("N__E"). Each given letter takes a key with that letter, so the keys left still spell the
     * rest.
     */
    public void applyHint(String hintState) {
        if (hintState == null) {
            return;
        }
        String state = hintState.toUpperCase(Locale.getDefault());
        for (int slot = 0; slot < slotPositions.size(); slot++) {
            int position = slotPositions.get(slot);
            // Positions past the end of the hint string, and slots already locked, are left alone.
            if (position >= state.length() || lockedLetters[slot] != 0) {
                continue;
            }
            char c = state.charAt(position);
            if (c == '_') {
                continue;
            }
            // A key the player put here goes back to the keyboard before the hint letter takes the
            // slot.
            if (slotKeys[slot] != null) {
                slotKeys[slot].setUsed(false);
                slotKeys[slot] = null;
            }
            KeyboardKey key = takeKey(c);
            // If no key has the letter, the slot is still locked with it.
            if (key != null) {
                key.setUsed(true);
            }
            lockedLetters[slot] = c;
        }
        updateSlots();
        submitIfFull();
    }

    /** An unused key with the letter, or one with it that sits in a slot it is not locked in. */
    private KeyboardKey takeKey(char c) {
        for (KeyboardKey key : keys) {
            if (!key.isUsed() && key.getLetter() == c) {
                return key;
            }
        }
        // A key taken from another slot stays used, but now belongs to the hint; that slot becomes
        // empty.
        for (int slot = 0; slot < slotKeys.length; slot++) {
            if (slotKeys[slot] != null && slotKeys[slot].getLetter() == c) {
                KeyboardKey key = slotKeys[slot];
                slotKeys[slot] = null;
                return key;
            }
        }
        return null;
    }

    public int getKeyCount() {
        return keys.size();
    }

    public KeyboardKey getKey(int index) {
        return keys.get(index);
    }

    /** One tutorial step per letter of the answer. */
    public int getTutorialStepCount() {
        return slotPositions.size();
    }

    /** Slot lines and key rows together. */
    public int getRowCount() {
        return slotLines + keyRows;
    }

    /** The keys grow in one by one: key i starts after delay + i * itemOffset ms. */
    public void animateKeys(int durationMs, int delay, int itemOffset) {
        for (int i = 0; i < keys.size(); i++) {
            ScaleAnimation grow = new ScaleAnimation(0, 1, 0, 1,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            grow.setDuration(durationMs);
            // The long cast keeps delay + i * itemOffset from overflowing int. Example: delay 100
            // and itemOffset 30 start key 3 at 190 ms.
            grow.setStartOffset(delay + (long) i * itemOffset);
            keys.get(i).getView().startAnimation(grow);
        }
    }

    /**
     * Drops the listener and views; the slot and hint arrays are kept.
     */
    public void release() {
        listener = null;
        if (container != null) {
            container.removeAllViews();
            container = null;
        }
        keys.clear();
        slotViews.clear();
    }
}
