/*
 * A horizontal LinearLayout that shows a text label beside an image for one of four check states,
 * and on each click steps through two, three or four of those states depending on its type.
 * onAttributes sets defaults, reads XML attributes and builds the state and side drawables.
 * onFinishInflate, or the code-only constructor, then creates the label and state image, lays them
 * out through updateText and installs the internal click handler. Clicks go to onStateClick, which
 * picks the next state, redraws via updateState, notifies the checked-change listener and then any
 * outside click listener. Tints cascade: a general value feeds the per-side or per-state values
 * unless those are set themselves.
 */
package eu.wellatia.sidip.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import eu.wellatia.sidip.R;

public class MultiToggleButton extends LinearLayout {

    /**
     * Optional compound drawables around the label text; each stays null unless given by attribute
     * or setter, and is wrapped and tinted before use.
     */
    private Drawable drawableLeft;
    private Drawable drawableRight;
    private Drawable drawableTop;
    private Drawable drawableBottom;
    /**
     * One image per Checked value, all four created in onAttributes; updateState puts exactly one
     * of them into the state view.
     */
    private Drawable uncheckedDrawable;
    private Drawable tripleDrawable;
    private Drawable quadrupleDrawable;
    private Drawable checkedDrawable;
    /**
     * The outside click listener, kept apart from the internal handler on the superclass so that
     * toggling cannot be replaced.
     */
    private View.OnClickListener clickListener;
    private OnCheckedChangeListener checkedListener;
    private TextView label;
    private ImageView state;
    private CharSequence text;
    private TextPosition textPosition;
    private Type type;
    /**
     * Current state; for Type.NORMAL only NO or YES is held, which onAttributes, setType,
     * setChecked and onStateClick each keep.
     */
    private Checked checked;
    private int textColor;
    /**
     * Pixel gap used both as the label margin facing the state image and as the label's compound
     * drawable padding; a button built in code keeps 0 until setDrawablePadding.
     */
    private int drawablePadding;
    /**
     * Default for the four side tints, as tint further down is the default for the four state
     * tints.
     */
    private int drawableTint;
    private int drawableLeftTint;
    private int drawableRightTint;
    private int drawableTopTint;
    private int drawableBottomTint;
    private int checkedTint;
    private int uncheckedTint;
    private int tripleTint;
    private int quadrupleTint;
    private int tint;
    /**
     * Size in pixels, handed to the label with COMPLEX_UNIT_PX.
     */
    private float textSize;

    /**
     * Built in code there is no inflation, so children and the click handler are created here
     * right after the defaults.
     */
    public MultiToggleButton(final Context context) {
        super(context);
        onAttributes(null);
        onFinishInflate();
    }

    /**
     * From XML only the attributes are read here; children follow in onFinishInflate once
     * inflation finishes.
     */
    public MultiToggleButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        onAttributes(attrs);
    }

    public MultiToggleButton(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onAttributes(attrs);
    }

    /**
     * Sets defaults, overrides them from the MultiToggleButton styleable when an attribute set is
     * given, then loads and tints the four state drawables.
     */
    private void onAttributes(@Nullable final AttributeSet attributeSet) {
        type = Type.NORMAL;
        checked = Checked.NO;
        textColor = ContextCompat.getColor(getContext(), R.color.kd_color_gray_dark);
        // Converting from COMPLEX_UNIT_PX returns the value unchanged, so the dimen resource's
        // pixel size is used as-is.
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.medium_text_size), getResources().getDisplayMetrics());
        textPosition = TextPosition.LEFT;
        // All tint defaults take the default text color chosen before attributes are read, so
        // android:textColor does not change them.
        drawableTint = drawableLeftTint = drawableRightTint = drawableTopTint = drawableBottomTint =
                textColor;
        checkedTint = uncheckedTint = tripleTint = quadrupleTint = tint = textColor;
        int uncheckedDrawableId = R.mipmap.ic_check_box_outline_blank_white_24dp;
        int tripleDrawableId = R.mipmap.ic_indeterminate_check_box_outline_white_24dp;
        int quadrupleDrawableId = R.mipmap.ic_indeterminate_check_box_white_24dp;
        int checkedDrawableId = R.mipmap.ic_check_box_white_24dp;

        if (attributeSet != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.MultiToggleButton);
            try {
                text = typedArray.getText(R.styleable.MultiToggleButton_android_text);
                textSize = typedArray.getDimension(R.styleable.MultiToggleButton_android_textSize,
                        getResources().getDimension(R.dimen.medium_text_size));
                textColor = typedArray.getColor(R.styleable.MultiToggleButton_android_textColor, textColor);
                // Stored as an ordinal: 0 is LEFT and 1 is RIGHT, so the attribute's values must
                // follow TextPosition's order.
                textPosition = TextPosition.values()[typedArray.getInt(R.styleable.MultiToggleButton_textPosition, 0)];
                // The dimension is already in pixels; zero, including an unset attribute, falls
                // back to the dimen resource.
                drawablePadding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                        typedArray.getDimension(R.styleable.MultiToggleButton_android_drawablePadding, 0),
                        getResources().getDisplayMetrics()));
                if (drawablePadding == 0)
                    drawablePadding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                            getResources().getDimension(R.dimen.drawable_padding),
                            getResources().getDisplayMetrics()));
                // drawableTint is read first so that each per-side tint falls back to it rather
                // than to the text color.
                drawableTint = typedArray.getColor(R.styleable.MultiToggleButton_drawableTint, drawableTint);
                drawableLeftTint = typedArray.getColor(R.styleable.MultiToggleButton_drawableLeftTint, drawableTint);
                drawableRightTint = typedArray.getColor(R.styleable.MultiToggleButton_drawableRightTint, drawableTint);
                drawableTopTint = typedArray.getColor(R.styleable.MultiToggleButton_drawableTopTint, drawableTint);
                drawableBottomTint = typedArray.getColor(R.styleable.MultiToggleButton_drawableBottomTint, drawableTint);
                // A side drawable is created only when its attribute names a resource; otherwise
                // it stays null and that side shows nothing.
                int resourceId = typedArray.getResourceId(R.styleable.MultiToggleButton_drawableLeft, 0);
                if (resourceId != 0) {
                    drawableLeft = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), resourceId));
                    DrawableCompat.setTint(drawableLeft, drawableLeftTint);
                }
                resourceId = typedArray.getResourceId(R.styleable.MultiToggleButton_drawableRight, 0);
                if (resourceId != 0) {
                    drawableRight = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), resourceId));
                    DrawableCompat.setTint(drawableRight, drawableRightTint);
                }
                resourceId = typedArray.getResourceId(R.styleable.MultiToggleButton_drawableTop, 0);
                if (resourceId != 0) {
                    drawableTop = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), resourceId));
                    DrawableCompat.setTint(drawableTop, drawableTopTint);
                }
                resourceId = typedArray.getResourceId(R.styleable.MultiToggleButton_drawableBottom, 0);
                if (resourceId != 0) {
                    drawableBottom = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), resourceId));
                    DrawableCompat.setTint(drawableBottom, drawableBottomTint);
                }
                // Ordinals again: for checked, 3 means YES because Checked lists NO, TRIPLE,
                // QUADRUPLE, YES.
                type = Type.values()[typedArray.getInt(R.styleable.MultiToggleButton_type, 0)];
                checked = Checked.values()[typedArray.getInt(R.styleable.MultiToggleButton_checked, 0)];
                uncheckedDrawableId = typedArray.getResourceId(R.styleable.MultiToggleButton_uncheckedDrawable, uncheckedDrawableId);
                tripleDrawableId = typedArray.getResourceId(R.styleable.MultiToggleButton_tripleDrawable, tripleDrawableId);
                quadrupleDrawableId = typedArray.getResourceId(R.styleable.MultiToggleButton_quadrupleDrawable, quadrupleDrawableId);
                checkedDrawableId = typedArray.getResourceId(R.styleable.MultiToggleButton_checkedDrawable, checkedDrawableId);
                // Same cascade as the side tints: tint first, then each state tint defaults to it.
                tint = typedArray.getColor(R.styleable.MultiToggleButton_tint, tint);
                checkedTint = typedArray.getColor(R.styleable.MultiToggleButton_checkedTint, tint);
                uncheckedTint = typedArray.getColor(R.styleable.MultiToggleButton_uncheckedTint, tint);
                tripleTint = typedArray.getColor(R.styleable.MultiToggleButton_tripleTint, tint);
                quadrupleTint = typedArray.getColor(R.styleable.MultiToggleButton_quadrupleTint, tint);
            } finally {
                // Recycled in finally so the TypedArray is returned even if a lookup throws.
                typedArray.recycle();
            }
        }

        // A NORMAL button only cycles NO and YES, so an intermediate state from XML is reset to
        // NO.
        if (type.equals(Type.NORMAL) && (checked.equals(Checked.TRIPLE) || checked.equals(Checked.QUADRUPLE)))
            checked = Checked.NO;

        // Each state drawable is wrapped so DrawableCompat.setTint applies to it.
        uncheckedDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), uncheckedDrawableId));
        DrawableCompat.setTint(uncheckedDrawable, uncheckedTint);

        tripleDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), tripleDrawableId));
        DrawableCompat.setTint(tripleDrawable, tripleTint);

        quadrupleDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), quadrupleDrawableId));
        DrawableCompat.setTint(quadrupleDrawable, quadrupleTint);

        checkedDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), checkedDrawableId));
        DrawableCompat.setTint(checkedDrawable, checkedTint);
    }

    /**
     * Children are built here, after inflation, or by the constructor of a button made in code, so
     * setters that touch label or state must not be called before inflation finishes.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The button sets its own params to full width and wrap-content height.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setOrientation(HORIZONTAL);

        // This fixed dimen pads the state image on all four sides and is separate from the
        // drawablePadding field.
        int drawablePaddingPx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.drawable_padding), getResources().getDisplayMetrics()));
        // 50 dp in pixels, e.g. 100 px at a density of 2.0.
        int labelMinHeightPx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                getResources().getDisplayMetrics()));
        label = new TextView(getContext());
        label.setMinHeight(labelMinHeightPx);
        label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        label.setText(text);
        label.setTextColor(textColor);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        label.setCompoundDrawablePadding(drawablePadding);
        label.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, drawableTop, drawableRight, drawableBottom);

        state = new ImageView(getContext());
        state.setPadding(drawablePaddingPx, drawablePaddingPx, drawablePaddingPx, drawablePaddingPx);
        // Adds label and state in the order the text position needs.
        setTextPosition(textPosition);

        // Installed on the superclass because the public setOnClickListener only stores the
        // outside listener; the state advances first, so that listener already sees the new state.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onStateClick();
                if (clickListener != null)
                    clickListener.onClick(MultiToggleButton.this);
            }
        });
        // Shows the drawable for the initial checked value.
        updateState();
    }

    /**
     * Advances to the next state the type allows, redraws it, then notifies the checked listener.
     */
    private void onStateClick() {
        int[] checkedStates;
        switch (type) {
            // Default shares the NORMAL branch so checkedStates is assigned on every path.
            default:
            case NORMAL:
                checkedStates = new int[]{Checked.NO.ordinal(), Checked.YES.ordinal()};
                break;
            case TRIPLE:
                checkedStates = new int[]{Checked.NO.ordinal(), Checked.TRIPLE.ordinal(), Checked.YES.ordinal()};
                break;
            case QUADRUPLE:
                checkedStates = new int[]{Checked.NO.ordinal(), Checked.TRIPLE.ordinal(),
                        Checked.QUADRUPLE.ordinal(), Checked.YES.ordinal()};
                break;
        }
        // The current ordinal plus one indexes checkedStates, and past its end the state wraps to
        // NO. For TRIPLE the array is {0,1,3}: NO (0) gives index 1, value 1, TRIPLE; TRIPLE gives
        // index 2, value 3, YES; YES gives index 4, past the end, so 0, NO.
        int checkedState = checked.ordinal() + 1;
        checkedState = checkedState < checkedStates.length ? checkedStates[checkedState] : 0;
        checked = Checked.values()[checkedState];
        updateState();

        // Only clicks reach this listener; setChecked and setType change the state without calling
        // it.
        if (checkedListener != null)
            checkedListener.onCheckedChanged(this, checked);
    }

    /**
     * Needs the state view to exist. The drawable setters do not call this, so a replaced state
     * image appears only at the next click or setChecked.
     */
    private void updateState() {
        switch (checked) {
            case NO:
                state.setImageDrawable(uncheckedDrawable);
                break;
            case YES:
                state.setImageDrawable(checkedDrawable);
                break;
            case TRIPLE:
                state.setImageDrawable(tripleDrawable);
                break;
            case QUADRUPLE:
                state.setImageDrawable(quadrupleDrawable);
                break;
        }
    }

    public TextPosition getTextPosition() {
        return textPosition;
    }

    /**
     * Changing the position rebuilds the children through updateText.
     */
    public void setTextPosition(TextPosition textPosition) {
        this.textPosition = textPosition;
        updateText();
    }

    public void setText(int resId) {
        setText(getResources().getString(resId));
    }

    public void setText(final CharSequence text) {
        this.text = text;
        updateText();
    }

    /**
     * Removes and re-adds label and state in position order; this is also how a new
     * drawablePadding reaches the label margin.
     */
    private void updateText() {
        removeAllViews();
        // Zero width with a weight makes the label, the only weighted child, take all width the
        // state image leaves, whatever the weight value.
        LayoutParams layoutParamsLabel = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsLabel.gravity = Gravity.CENTER_VERTICAL;
        layoutParamsLabel.weight = 0.7f;
        LayoutParams layoutParamsState = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsState.gravity = Gravity.CENTER_VERTICAL;
        switch (textPosition) {
            case LEFT:
                // The margin goes on the side of the label that faces the state image.
                layoutParamsLabel.rightMargin = drawablePadding;
                addView(label, layoutParamsLabel);
                addView(state, layoutParamsState);
                break;
            case RIGHT:
                layoutParamsLabel.leftMargin = drawablePadding;
                addView(state, layoutParamsState);
                addView(label, layoutParamsLabel);
                break;
        }
        label.setText(text);
        // Null or empty text hides the label entirely, leaving only the state image.
        label.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);

        requestLayout();
    }

    public CharSequence getText() {
        return text;
    }

    public Type getType() {
        return type;
    }

    /**
     * Switching to NORMAL from TRIPLE or QUADRUPLE resets to NO; other changes keep the state, so
     * QUADRUPLE under type TRIPLE gives index 3, past {0,1,3}, and goes to NO on the next click.
     */
    public void setType(final Type type) {
        this.type = type;
        if ((checked.equals(Checked.TRIPLE) || checked.equals(Checked.QUADRUPLE)) && type.equals(Type.NORMAL))
            setChecked(Checked.NO);
    }

    public Checked getChecked() {
        return checked;
    }

    /**
     * True maps to YES, false to NO.
     */
    public void setChecked(boolean checked) {
        setChecked(checked ? Checked.YES : Checked.NO);
    }

    /**
     * Intermediate states are ignored on a NORMAL button and the current state stays.
     */
    public void setChecked(Checked checked) {
        if (type.equals(Type.NORMAL) && (checked.equals(Checked.TRIPLE) || checked.equals(Checked.QUADRUPLE)))
            return;
        this.checked = checked;
        updateState();
    }

    public int getDrawableTint() {
        return drawableTint;
    }

    public void setDrawableTintId(@ColorRes final int res) {
        setDrawableTint(ContextCompat.getColor(getContext(), res));
    }

    /**
     * One value for all four sides; a side without a drawable keeps it for a drawable set later.
     */
    public void setDrawableTint(final int tint) {
        this.drawableTint = tint;
        setDrawableLeftTint(tint);
        setDrawableRightTint(drawableTint);
        setDrawableTopTint(drawableTint);
        setDrawableBottomTint(drawableTint);
    }

    public Drawable getDrawableLeft() {
        return drawableLeft;
    }

    public void setDrawableLeft(@DrawableRes final int res) {
        setDrawableLeft(ContextCompat.getDrawable(getContext(), res));
    }

    /**
     * Wraps and tints with the stored left tint, then sets all four compound drawables again so
     * the label shows the change; the label must already exist.
     */
    public void setDrawableLeft(final Drawable drawableLeft) {
        this.drawableLeft = DrawableCompat.wrap(drawableLeft);
        DrawableCompat.setTint(this.drawableLeft, drawableLeftTint);
        label.setCompoundDrawablesWithIntrinsicBounds(this.drawableLeft, drawableTop, drawableRight, drawableBottom);
    }

    public int getDrawableLeftTint() {
        return drawableLeftTint;
    }

    public void setDrawableLeftTintId(@ColorRes final int res) {
        setDrawableLeftTint(ContextCompat.getColor(getContext(), res));
    }

    /**
     * Stores the tint even with no left drawable, so it applies when one is set later.
     */
    public void setDrawableLeftTint(final int tint) {
        this.drawableLeftTint = tint;
        if (drawableLeft != null) {
            DrawableCompat.setTint(drawableLeft, drawableLeftTint);
            label.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, drawableTop, drawableRight, drawableBottom);
        }
    }

    public Drawable getDrawableRight() {
        return drawableRight;
    }

    public void setDrawableRight(@DrawableRes final int res) {
        setDrawableRight(ContextCompat.getDrawable(getContext(), res));
    }

    public void setDrawableRight(final Drawable drawableRight) {
        this.drawableRight = DrawableCompat.wrap(drawableRight);
        DrawableCompat.setTint(this.drawableRight, drawableRightTint);
        label.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, drawableTop, this.drawableRight, drawableBottom);
    }

    public int getDrawableRightTint() {
        return drawableRightTint;
    }

    public void setDrawableRightTintId(@ColorRes final int res) {
        setDrawableRightTint(ContextCompat.getColor(getContext(), res));
    }

    /**
     * As on the left, the label is only updated when a right drawable exists.
     */
    public void setDrawableRightTint(final int tint) {
        this.drawableRightTint = tint;
        if (drawableRight != null) {
            DrawableCompat.setTint(drawableRight, drawableRightTint);
            label.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, drawableTop, drawableRight, drawableBottom);
        }
    }

    public Drawable getDrawableTop() {
        return drawableTop;
    }

    public void setDrawableTop(@DrawableRes final int res) {
        setDrawableTop(ContextCompat.getDrawable(getContext(), res));
    }

    public void setDrawableTop(final Drawable drawableTop) {
        this.drawableTop = DrawableCompat.wrap(drawableTop);
        DrawableCompat.setTint(this.drawableTop, drawableTopTint);
        label.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, this.drawableTop, drawableRight, drawableBottom);
    }

    public int getDrawableTopTint() {
        return drawableTopTint;
    }

    public void setDrawableTopTintId(@ColorRes final int res) {
        setDrawableTopTint(ContextCompat.getColor(getContext(), res));
    }

    /**
     * As on the left, the label is only updated when a top drawable exists.
     */
    public void setDrawableTopTint(final int tint) {
        this.drawableTopTint = tint;
        if (drawableTop != null) {
            DrawableCompat.setTint(drawableTop, drawableTopTint);
            label.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, drawableTop, drawableRight, drawableBottom);
        }
    }

    public Drawable getDrawableBottom() {
        return drawableBottom;
    }

    public void setDrawableBottom(@DrawableRes final int res) {
        setDrawableBottom(ContextCompat.getDrawable(getContext(), res));
    }

    public void setDrawableBottom(final Drawable drawableBottom) {
        this.drawableBottom = DrawableCompat.wrap(drawableBottom);
        DrawableCompat.setTint(this.drawableBottom, drawableBottomTint);
        label.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, drawableTop, drawableRight, this.drawableBottom);
    }

    public int getDrawableBottomTint() {
        return drawableBottomTint;
    }

    public void setDrawableBottomTintId(@ColorRes final int res) {
        setDrawableBottomTint(ContextCompat.getColor(getContext(), res));
    }

    /**
     * As on the left, the label is only updated when a bottom drawable exists.
     */
    public void setDrawableBottomTint(final int tint) {
        this.drawableBottomTint = tint;
        if (drawableBottom != null) {
            DrawableCompat.setTint(drawableBottom, drawableBottomTint);
            label.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, drawableTop, drawableRight, drawableBottom);
        }
    }

    public Drawable getUncheckedDrawable() {
        return uncheckedDrawable;
    }

    public void setUncheckedDrawable(@DrawableRes final int res) {
        setUncheckedDrawable(ContextCompat.getDrawable(getContext(), res));
    }

    /**
     * Replaces the drawable and tints it with the stored unchecked tint; the state view keeps the
     * old image until updateState next runs.
     */
    public void setUncheckedDrawable(final Drawable uncheckedDrawable) {
        this.uncheckedDrawable = DrawableCompat.wrap(uncheckedDrawable);
        DrawableCompat.setTint(this.uncheckedDrawable, uncheckedTint);
    }

    public int getUncheckedTint() {
        return uncheckedTint;
    }

    public void setUncheckedTintId(@ColorRes final int res) {
        setUncheckedTint(ContextCompat.getColor(getContext(), res));
    }

    /**
     * Tints the current unchecked drawable in place; a drawable set later also takes the stored
     * value.
     */
    public void setUncheckedTint(final int tint) {
        this.uncheckedTint = tint;
        DrawableCompat.setTint(uncheckedDrawable, uncheckedTint);
    }

    public Drawable getTripleDrawable() {
        return tripleDrawable;
    }

    public void setTripleDrawable(@DrawableRes final int res) {
        setTripleDrawable(ContextCompat.getDrawable(getContext(), res));
    }

    public void setTripleDrawable(final Drawable tripleDrawable) {
        this.tripleDrawable = DrawableCompat.wrap(tripleDrawable);
        DrawableCompat.setTint(this.tripleDrawable, tripleTint);
    }

    public int getTripleTint() {
        return tripleTint;
    }

    public void setTripleTintId(@ColorRes final int res) {
        setTripleTint(ContextCompat.getColor(getContext(), res));
    }

    /**
     * Tints the current triple drawable in place and keeps the value for a replacement.
     */
    public void setTripleTint(final int tint) {
        {
            this.tripleTint = tint;
            DrawableCompat.setTint(tripleDrawable, tripleTint);
        }
    }

    public Drawable getQuadrupleDrawable() {
        return quadrupleDrawable;
    }

    public void setQuadrupleDrawable(@DrawableRes final int res) {
        setQuadrupleDrawable(ContextCompat.getDrawable(getContext(), res));
    }

    public void setQuadrupleDrawable(final Drawable quadrupleDrawable) {
        this.quadrupleDrawable = DrawableCompat.wrap(quadrupleDrawable);
        DrawableCompat.setTint(this.quadrupleDrawable, quadrupleTint);
    }

    public int getQuadrupleTint() {
        return quadrupleTint;
    }

    public void setQuadrupleTintId(@ColorRes final int res) {
        setQuadrupleTint(ContextCompat.getColor(getContext(), res));
    }

    /**
     * Tints the current quadruple drawable in place and keeps the value for a replacement.
     */
    public void setQuadrupleTint(final int tint) {
        {
            this.quadrupleTint = tint;
            DrawableCompat.setTint(quadrupleDrawable, quadrupleTint);
        }
    }

    public Drawable getCheckedDrawable() {
        return checkedDrawable;
    }

    public void setCheckedDrawable(@DrawableRes final int res) {
        setCheckedDrawable(ContextCompat.getDrawable(getContext(), res));
    }

    public void setCheckedDrawable(final Drawable checkedDrawable) {
        this.checkedDrawable = DrawableCompat.wrap(checkedDrawable);
        DrawableCompat.setTint(this.checkedDrawable, checkedTint);
    }

    public int getCheckedTint() {
        return checkedTint;
    }

    public void setCheckedTintId(@ColorRes final int res) {
        setCheckedTint(ContextCompat.getColor(getContext(), res));
    }

    public void setCheckedTint(final int tint) {
        this.checkedTint = tint;
        DrawableCompat.setTint(checkedDrawable, checkedTint);
    }

    public int getTint() {
        return tint;
    }

    public void setTintId(@ColorRes final int res) {
        setTint(ContextCompat.getColor(getContext(), res));
    }

    /**
     * Pushes one value to all four state tints and their drawables.
     */
    public void setTint(final int tint) {
        this.tint = tint;
        setUncheckedTint(tint);
        setTripleTint(tint);
        setQuadrupleTint(tint);
        setCheckedTint(tint);
    }

    public float getTextSize() {
        return textSize;
    }

    /**
     * The value is in pixels, not sp; the label must already exist.
     */
    public void setTextSize(final float textSize) {
        this.textSize = textSize;
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColorId(@ColorRes final int textColor) {
        setTextColor(ContextCompat.getColor(getContext(), textColor));
    }

    /**
     * Only the label text changes color; the drawable tints keep their own values.
     */
    public void setTextColor(final int textColor) {
        this.textColor = textColor;
        label.setTextColor(textColor);
    }

    public int getDrawablePadding() {
        return drawablePadding;
    }

    /**
     * Updates the compound padding, then rebuilds the children so the label margin takes the new
     * value too.
     */
    public void setDrawablePadding(final int drawablePadding) {
        this.drawablePadding = drawablePadding;
        label.setCompoundDrawablePadding(drawablePadding);
        setTextPosition(textPosition);
    }

    public void setOnCheckedChangeListener(final OnCheckedChangeListener checkedListener) {
        this.checkedListener = checkedListener;
    }

    /**
     * Only stores the listener; the superclass listener set in onFinishInflate stays in place and
     * calls this one after each toggle.
     */
    @Override
    public void setOnClickListener(final OnClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * NORMAL cycles two states, TRIPLE three and QUADRUPLE four; the type attribute picks one by
     * ordinal.
     */
    public enum Type {
        NORMAL, TRIPLE, QUADRUPLE
    }

    public enum Checked {
        /**
         * Order matters: onStateClick steps through ordinals.
         */
        NO, TRIPLE, QUADRUPLE, YES
    }

    /**
     * Gets the button and its new state after each click-driven change.
     */
    public interface OnCheckedChangeListener {
        void onCheckedChanged(final MultiToggleButton button, final MultiToggleButton.Checked checked);
    }

    /**
     * The textPosition attribute picks one by ordinal; LEFT puts the label before the state image.
     */
    public enum TextPosition {
        LEFT, RIGHT
    }
}
