/*
 * Shows the answer options of a single-choice question as RecyclerView rows, each with its text
 * and either a radio button or an image, and records taps and typed text back into the list of
 * options. onBindViewHolder resets the row's visibility, lets initViews apply the option's checked
 * and disabled state, then attaches listeners. A row click goes to performOnClick, which changes
 * the checked and disabled flags across the list and then calls notifyDataSetChanged, so every row
 * is rebound from the new state. The same list is returned by getAnswerOptionList, so callers read
 * the selection and any "other" text from it.
 */
package com.telrivan.missions.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.telrivan.missions.R;
import com.telrivan.missions.activities.ZoomedImageActivity;
import com.telrivan.missions.models.Response.missionQuestions.AnswerOptions;
import com.telrivan.missions.utils.Utils;

import java.util.ArrayList;

public class SingleChoiceQuestionTypeAdapter extends RecyclerView.Adapter<SingleChoiceQuestionTypeAdapter.ViewHolder> {
    /**
     * Changed in place by performOnClick and by the "other" TextWatcher. Its checked, disabled and
     * other-text values are the only state the rows render from.
     */
    private ArrayList<AnswerOptions> answerOptionList;
    /**
     * The row touch listener casts this to AppCompatActivity, so it must be one, or touching a row
     * throws ClassCastException.
     */
    private Context context;

    public SingleChoiceQuestionTypeAdapter(Context context, ArrayList<AnswerOptions> answerOptionList) {
        this.answerOptionList = answerOptionList;
        this.context = context;
    }

    /**
     * Returns the adapter's own list, not a copy, so the caller sees the current checked flags and
     * other text.
     */
    public ArrayList<AnswerOptions> getAnswerOptionList() {
        return answerOptionList;
    }


    @Override
    public SingleChoiceQuestionTypeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_single_choice, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Reads the option at the holder's adapter position, and the listeners below capture that
        // option.
        final AnswerOptions answerOptions = answerOptionList.get(holder.getAdapterPosition());

        // Holders are recycled, so each bind first resets these views to a known state. initViews
        // and the image branch then override them. INVISIBLE keeps the icon's space until the
        // layout check below decides.
        holder.infoIconView.setVisibility(View.INVISIBLE);
        holder.getRadioBtnSingleSelect().setVisibility(View.GONE);
        holder.getTvSingleSelect().setVisibility(View.VISIBLE);
        holder.getOtherLayout().setVisibility(View.GONE);

        // Runs before the image branch, which only changes visibility. Enabled, checked, alpha and
        // background all come from initViews.
        initViews(holder, answerOptions);

        // A non-empty thumbnail only decides which branch runs. loadImage and the zoom screen both
        // use getImage(), not the thumbnail.
        if (!TextUtils.isEmpty(answerOptions.getImageThumbnail())) {
            holder.getRadioBtnSingleSelect().setVisibility(View.GONE);
            holder.getImgSingleSelect().setVisibility(View.VISIBLE);
            loadImage(holder, answerOptions);
        } else {
            holder.getRadioBtnSingleSelect().setVisibility(View.VISIBLE);
            holder.getImgSingleSelect().setVisibility(View.GONE);
        }

        holder.getTvSingleSelect().setText(answerOptions.getAnswerText());

        // The line count is known only after layout, so a one-shot layout listener checks it. It
        // removes itself first so it fires once per bind. Text that wraps to 3 lines is ellipsized
        // and shows the info icon; text of 2 lines hides it.
        holder.getTvSingleSelect().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                holder.getTvSingleSelect().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (holder.getTvSingleSelect().getLineCount() > 2) {
                    holder.getTvSingleSelect().setEllipsize(TextUtils.TruncateAt.END);
                    // Show info icon
                    holder.infoIconView.setVisibility(View.VISIBLE);
                } else {
                    // Hide info icon
                    holder.infoIconView.setVisibility(View.GONE);
                }
            }
        });
        // On Info icon click listener
        holder.infoIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the full answer text under the help title, since the row may be cut to two
                // lines.
                Utils.showViewPopup(context, context.getString(R.string.help), answerOptions.getAnswerText());
            }
        });

        // Hides the keyboard on any touch of the row. Returning false leaves the event unconsumed,
        // so the click listener below still fires.
        holder.getParentLayout().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                Utils.hideKeyBoard((AppCompatActivity) context);
                return false;
            }
        });

        holder.getParentLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performOnClick(answerOptions, holder);
            }
        });

        holder.getImgSingleSelect().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full image, not the thumbnail, in the zoom screen.
                openZoomImageActivity(answerOptions.getImage());
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of failing.
        return answerOptionList != null? answerOptionList.size() : 0;
    }

    /**
     * Holds the row's views, looked up once per inflated row. The EditText's tag is set by
     * initIsOtherText to mark that its TextWatcher is attached.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvSingleSelect;
        private ImageView imgSingleSelect;
        public ImageView infoIconView;
        private EditText etSingleSelect;
        private RadioButton radioBtnSingleSelect;
        private RelativeLayout parentLayout;
        private LinearLayout otherLayout;

        ViewHolder(View v) {
            super(v);
            setTvSingleSelect(v.findViewById(R.id.tv_single_select));
            setEtSingleSelect(v.findViewById(R.id.et_single_select));
            setImgSingleSelect(v.findViewById(R.id.img_single_select));
            setRadioBtnSingleSelect(v.findViewById(R.id.radio_btn_single_select));
            setParentLayout(v.findViewById(R.id.single_select_parent_view));
            setOtherLayout(v.findViewById(R.id.single_select_is_other_view));
            infoIconView = v.findViewById(R.id.info_icon);
        }

        private TextView getTvSingleSelect() {
            return tvSingleSelect;
        }

        void setTvSingleSelect(TextView tvSingleSelect) {
            this.tvSingleSelect = tvSingleSelect;
        }

        EditText getEtSingleSelect() {
            return etSingleSelect;
        }

        void setEtSingleSelect(EditText etSingleSelect) {
            this.etSingleSelect = etSingleSelect;
        }

        RadioButton getRadioBtnSingleSelect() {
            return radioBtnSingleSelect;
        }

        void setRadioBtnSingleSelect(RadioButton radioBtnSingleSelect) {
            this.radioBtnSingleSelect = radioBtnSingleSelect;
        }

        ImageView getImgSingleSelect() {
            return imgSingleSelect;
        }

        void setImgSingleSelect(ImageView imgSingleSelect) {
            this.imgSingleSelect = imgSingleSelect;
        }

        RelativeLayout getParentLayout() {
            return parentLayout;
        }

        void setParentLayout(RelativeLayout parentLayout) {
            this.parentLayout = parentLayout;
        }

        LinearLayout getOtherLayout() {
            return otherLayout;
        }

        void setOtherLayout(LinearLayout otherLayout) {
            this.otherLayout = otherLayout;
        }
    }

    /**
     * Loads the full image as a bitmap and keeps the transformed result in the disk cache. A 0.5
     * thumbnail request loads a half-size version first, and the placeholder shows until a result
     * arrives.
     */
    private void loadImage(ViewHolder holder, AnswerOptions answerOptions){
        Glide.with(holder.getImgSingleSelect().getContext()).load(answerOptions.getImage())
                .asBitmap().diskCacheStrategy(DiskCacheStrategy.RESULT)
                .thumbnail(0.5f)
                .placeholder(R.drawable.ic_place_holder)
                .into(holder.getImgSingleSelect());
    }

    /**
     * For an exclusive option (isExclusive == 1), clicking it while checked unchecks and
     * re-enables every option. Clicking it while unchecked unchecks and disables all options, then
     * checks and enables only this one. For a non-exclusive option, a click while unchecked clears
     * whichever option was checked and checks this one. A click while it is already checked
     * changes nothing, and its disabled flags are left as they were. Rows disabled this way have
     * their parent layout disabled by initViews, so they receive no clicks.
     */
    private void performOnClick(final AnswerOptions answerOptions,final ViewHolder holder){
        if (answerOptions.getIsExclusive() == 1) {
            if (answerOptions.isChecked()) {
                for (AnswerOptions answerOption : answerOptionList) {
                    answerOption.setChecked(false);
                    answerOption.setDisabled(false);
                    answerOptionList.set(answerOptionList.indexOf(answerOption), answerOption);
                }
            } else {
                for (AnswerOptions answerOption : answerOptionList) {
                    answerOption.setChecked(false);
                    answerOption.setDisabled(true);
                    answerOptionList.set(answerOptionList.indexOf(answerOption), answerOption);
                }

                answerOptions.setChecked(true);
                answerOptions.setDisabled(false);
                answerOptionList.set(holder.getAdapterPosition(), answerOptions);
            }
        } else {
            if (!answerOptions.isChecked()) {
                for (AnswerOptions answerOption : answerOptionList) {
                    if (answerOption.isChecked()) {
                        answerOption.setChecked(false);
                        answerOptionList.set(answerOptionList.indexOf(answerOption), answerOption);
                    }
                }

                answerOptions.setChecked(true);

                // Writes back only when the holder still has a position, as getAdapterPosition
                // returns -1 (NO_POSITION) otherwise.
                if (holder.getAdapterPosition() > -1) {
                    answerOptionList.set(holder.getAdapterPosition(), answerOptions);
                }
            }
        }
        // The flags of many options may have changed, so all rows are rebound instead of only this
        // one.
        notifyDataSetChanged();
    }

    /**
     * Maps one option onto its row. A disabled option has its views disabled and alpha 0.5;
     * otherwise alpha is 1. The "other" input shows only when the option is checked and
     * getIsOther() == 1.
     */
    private void initViews(final ViewHolder holder, AnswerOptions answerOptions){
        if (!TextUtils.isEmpty(answerOptions.getImageThumbnail())) {
            holder.getImgSingleSelect().setEnabled(!answerOptions.isDisabled());
        } else {
            holder.getRadioBtnSingleSelect().setChecked(answerOptions.isChecked());
            holder.getRadioBtnSingleSelect().setEnabled(!answerOptions.isDisabled());
        }

        holder.getTvSingleSelect().setEnabled(!answerOptions.isDisabled());
        holder.getParentLayout().setEnabled(!answerOptions.isDisabled());
        holder.getOtherLayout().setEnabled(!answerOptions.isDisabled());
        holder.getImgSingleSelect().setEnabled(!answerOptions.isDisabled());

        if(answerOptions.isDisabled()){
            holder.getParentLayout().setAlpha(0.5f);
        } else {
            holder.getParentLayout().setAlpha(1f);
        }

        if(answerOptions.isChecked() && answerOptions.getIsOther() == 1){
            holder.getOtherLayout().setVisibility(View.VISIBLE);
            initIsOtherText(holder);
        } else {
            holder.getOtherLayout().setVisibility(View.GONE);
        }

        // getDimension returns pixels as a float, and the cast truncates it.
        int paddingVertical = (int) context.getResources().getDimension(R.dimen.single_choice_vertical_margin);
        int paddingHorizontal = (int) context.getResources().getDimension(R.dimen.single_choice_horizontal_margin);

        if(!answerOptions.isChecked()){
            holder.getParentLayout().setBackground(null);
            // When the watcher is attached, clearing the text fires onTextChanged, which stores an
            // empty string as this position's other text. So unchecking an option wipes its typed
            // text on the next rebind.
            holder.getEtSingleSelect().setText(null);
        } else {
            holder.getParentLayout().setBackground(ContextCompat.getDrawable(context, R.drawable.drawable_background_choice_item_selected));
        }

        // Padding is set after setBackground because a background drawable can replace the view's
        // padding with its own.
        holder.getParentLayout().setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
    }

    private void openZoomImageActivity(String imagePath){
        Intent zoomIntent = new Intent(context, ZoomedImageActivity.class);
        // The extra is named "url" but carries whatever getImage() returned.
        zoomIntent.putExtra("url", imagePath);
        context.startActivity(zoomIntent);
    }

    /**
     * The TextWatcher is added at a holder's first bind only, so a recycled holder carries one; it
     * writes to the option at the holder's current position.
     */
    private void initIsOtherText(final ViewHolder holder){
        holder.getEtSingleSelect().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops the list from intercepting the drag, so the EditText scrolls its own text
                // with the ScrollingMovementMethod below.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        holder.getEtSingleSelect().setMovementMethod(new ScrollingMovementMethod());
        // A non-null tag means a watcher was attached at an earlier bind, and adding another would
        // store the text twice.
        if (holder.getEtSingleSelect().getTag() != null) {
            return;
        }
        holder.getEtSingleSelect().setTag(holder);
        holder.getEtSingleSelect().addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Stores the trimmed text into the option at the holder's position when the text
                // changes. So "  abc " is stored as "abc".
                answerOptionList.get(holder.getAdapterPosition()).setIsOtherText(s.toString().trim());
            }
        });
    }
}
