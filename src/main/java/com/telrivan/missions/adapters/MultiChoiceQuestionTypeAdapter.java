/*
 * Lists the answer options of a multi-choice question in a RecyclerView and keeps each option's
 * checked, disabled and free-text state in the AnswerOptions objects of the caller's list.
 * getAnswerOptionList returns that list, so answers can be read from it. Every bind resets the
 * row's views, then initViews applies the model's checked and disabled state. A thumbnail decides
 * whether the row shows an image, which opens a zoomed view when tapped, or a checkbox. A row tap
 * goes through performOnClick: an exclusive option unchecks and disables all others, while other
 * options simply toggle. A checked "other" option reveals an EditText whose trimmed text is stored
 * back on its model.
 */
package com.telrivan.missions.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.telrivan.missions.R;
import com.telrivan.missions.activities.ZoomedImageActivity;
import com.telrivan.missions.models.Response.missionQuestions.AnswerOptions;
import com.telrivan.missions.utils.Utils;

import java.util.ArrayList;

public class MultiChoiceQuestionTypeAdapter extends RecyclerView.Adapter<MultiChoiceQuestionTypeAdapter.ViewHolder> {
    private ArrayList<AnswerOptions> answerOptionList;
    private Context context;

    public MultiChoiceQuestionTypeAdapter(Context context, ArrayList<AnswerOptions> answerOptionList) {
        this.answerOptionList = answerOptionList;
        this.context = context;
    }

    public ArrayList<AnswerOptions> getAnswerOptionList() {
        return answerOptionList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_multi_choice_question_type, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The model is taken from the holder's current position, and the listeners below capture
        // this same object.
        final AnswerOptions answerOptions = answerOptionList.get(holder.getAdapterPosition());

        // Recycled holders may carry the previous row's visibility, so the views are reset first
        // and set again below.
        holder.infoIconView.setVisibility(View.GONE);
        holder.getRadioBtnMultiSelect().setVisibility(View.GONE);
        holder.getTvMultiSelect().setVisibility(View.VISIBLE);
        holder.getOtherLayout().setVisibility(View.GONE);

        initViews(holder, answerOptions);
        // Whether a thumbnail exists decides image versus checkbox, but loadImage loads the full
        // image url, not the thumbnail.
        if (!TextUtils.isEmpty(answerOptions.getImageThumbnail())) {
            holder.getRadioBtnMultiSelect().setVisibility(View.GONE);
            holder.getImgMultiSelect().setVisibility(View.VISIBLE);
            loadImage(holder, answerOptions);

        } else {
            holder.getRadioBtnMultiSelect().setVisibility(View.VISIBLE);
            holder.getImgMultiSelect().setVisibility(View.GONE);
        }

        holder.getTvMultiSelect().setText(answerOptions.getAnswerText());
        // The line count is only known after layout, so a one-shot listener is added on each bind.
        // It removes itself on first layout, so each bind checks once.
        holder.getTvMultiSelect().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //Remove ListenerFirst
                holder.getTvMultiSelect().getViewTreeObserver().removeGlobalOnLayoutListener(this);

                int lineCount = holder.getTvMultiSelect().getLineCount();

                // For example, an answer that wraps to 3 lines gets the end ellipsis and the info
                // icon; 1 or 2 lines hide the icon.
                if(lineCount > 2) {
                    holder.getTvMultiSelect().setEllipsize(TextUtils.TruncateAt.END);
                    holder.infoIconView.setVisibility(View.VISIBLE);
                } else {
                    holder.infoIconView.setVisibility(View.GONE);
                }
            }
        });

        holder.infoIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup shows the full answer text, which the row itself may cut off.
                Utils.showViewPopup(context, context.getString(R.string.help), answerOptions.getAnswerText());
            }
        });

        // The free-text field appears only for an option that is both checked and flagged isOther
        // == 1.
        if (answerOptions.isChecked() && answerOptions.getIsOther() == 1) {
            holder.getOtherLayout().setVisibility(View.VISIBLE);
            initIsOtherText(holder);
        } else {
            holder.getOtherLayout().setVisibility(View.GONE);
        }
        holder.getParentLayout().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Requires the context to be an AppCompatActivity. Returning false lets the same
                // touch go on to fire the row's click.
                Utils.hideKeyBoard((AppCompatActivity)context);
                return false;
            }
        });

        holder.getParentLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performOnClick(answerOptions, holder);
            }
        });

        holder.getImgMultiSelect().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The zoom screen gets the full image url, not the thumbnail.
                openZoomImageActivity(answerOptions.getImage());
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return answerOptionList != null ? answerOptionList.size() : 0;
    }

    /**
     * Caches the row's views once per inflated layout so binds avoid repeated lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView infoIconView;
        private TextView tvMultiSelect;
        private EditText etMultiSelect;
        private AppCompatCheckBox radioBtnMultiSelect;
        private ImageView imgMultiSelect;
        private RelativeLayout parentLayout;
        private LinearLayout otherLayout;

        ViewHolder(View itemView) {
            super(itemView);
            setTvMultiSelect(itemView.findViewById(R.id.tv_multi_select));
            setEtMultiSelect(itemView.findViewById(R.id.et_multi_select));
            setImgMultiSelect(itemView.findViewById(R.id.img_multi_select));
            setRadioBtnMultiSelect(itemView.findViewById(R.id.radio_btn_multi_select));
            setParentLayout(itemView.findViewById(R.id.multi_select_parent_view));
            setOtherLayout(itemView.findViewById(R.id.multi_select_is_other_view));
            infoIconView = itemView.findViewById(R.id.info_icon);
        }

        private TextView getTvMultiSelect() {
            return tvMultiSelect;
        }

        void setTvMultiSelect(TextView tvMultiSelect) {
            this.tvMultiSelect = tvMultiSelect;
        }

        EditText getEtMultiSelect() {
            return etMultiSelect;
        }

        void setEtMultiSelect(EditText etMultiSelect) {
            this.etMultiSelect = etMultiSelect;
        }

        AppCompatCheckBox getRadioBtnMultiSelect() {
            return radioBtnMultiSelect;
        }

        void setRadioBtnMultiSelect(AppCompatCheckBox radioBtnMultiSelect) {
            this.radioBtnMultiSelect = radioBtnMultiSelect;
        }

        ImageView getImgMultiSelect() {
            return imgMultiSelect;
        }

        void setImgMultiSelect(ImageView imgMultiSelect) {
            this.imgMultiSelect = imgMultiSelect;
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

    private void loadImage(final ViewHolder holder, final AnswerOptions answerOption) {
        // RESULT caches the transformed bitmap. thumbnail(0.5f) shows a half-resolution version
        // first, with the placeholder shown until something arrives.
        Glide.with(holder.getImgMultiSelect().getContext())
                .load(answerOption.getImage())
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .thumbnail(0.5f)
                .placeholder(R.drawable.ic_place_holder)
                .into(holder.getImgMultiSelect());
    }

    private void performOnClick(AnswerOptions answerOptions, ViewHolder holder) {
        // Worked case with exclusive A and normal B, C. Tapping an unchecked A leaves A checked
        // and B, C unchecked and disabled. Tapping A again unchecks and re-enables all three.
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

            // Every row's enabled and checked state may have changed, so the whole list is
            // redrawn.
            notifyDataSetChanged();

        } else {
            // A normal option just flips its checked flag. Its disabled flag is not consulted
            // here, because a disabled row's layout does not deliver clicks.
            if (!answerOptions.isChecked()) {
                answerOptions.setChecked(true);
                answerOptionList.set(holder.getAdapterPosition(), answerOptions);
            } else {
                answerOptions.setChecked(false);
                answerOptionList.set(holder.getAdapterPosition(), answerOptions);
            }

            // An "other" option redraws the whole list; any other option redraws only its own row.
            if (answerOptions.getIsOther()==1) {
                notifyDataSetChanged();
            } else {
                notifyItemChanged(holder.getAdapterPosition());
            }
        }
    }

    private void initViews(ViewHolder holder, AnswerOptions answerOptions) {
        if (!TextUtils.isEmpty(answerOptions.getImageThumbnail())) {
            // Image options have no checkbox, so only their enabled state is applied.
            holder.getImgMultiSelect().setEnabled(!answerOptions.isDisabled());
        } else {
            holder.getRadioBtnMultiSelect().setChecked(answerOptions.isChecked());
            holder.getRadioBtnMultiSelect().setEnabled(!answerOptions.isDisabled());
        }

        holder.getTvMultiSelect().setEnabled(!answerOptions.isDisabled());
        // A disabled parent layout does not fire its click listener, so disabled options ignore
        // taps until the exclusive choice is cleared.
        holder.getParentLayout().setEnabled(!answerOptions.isDisabled());
        holder.getImgMultiSelect().setEnabled(!answerOptions.isDisabled());
        holder.getOtherLayout().setEnabled(!answerOptions.isDisabled());

        if (answerOptions.isDisabled()) {
            // Half alpha greys out rows an exclusive option has disabled.
            holder.getParentLayout().setAlpha(0.5f);
        } else {
            holder.getParentLayout().setAlpha(1f);
        }

        int verticalSpace = (int) context.getResources().getDimension(R.dimen.single_choice_vertical_margin);
        int horizontalSpace = (int) context.getResources().getDimension(R.dimen.single_choice_horizontal_margin);
        // An unchecked option gets no highlight, and its stored other-text is cleared. Unchecking
        // an "other" option therefore discards what was typed the next time it binds.
        if (!answerOptions.isChecked()) {
            holder.getParentLayout().setBackground(null);
            answerOptionList.get(holder.getAdapterPosition()).setIsOtherText(null);
        } else {
            holder.getParentLayout().setBackground(ContextCompat.getDrawable(context, R.drawable.drawable_background_choice_item_selected));
        }
        // Padding is set again after setBackground, because setting a background drawable can
        // replace the view's padding.
        holder.getParentLayout().setPadding(horizontalSpace, verticalSpace, horizontalSpace, verticalSpace);
    }

    private void initIsOtherText(ViewHolder holder) {
        // Refills the field from the model. If the EditText already carries a watcher, this also
        // fires it, which writes the same text back trimmed.
        holder.getEtMultiSelect().setText(answerOptionList.get(holder.getAdapterPosition()).getIsOtherText());
        holder.getEtMultiSelect().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops the parent list from taking the gesture, so the EditText can scroll its
                // own text. Returning false keeps the normal EditText touch handling.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // The watcher writes by the holder's current position, so it is added at the holder's
        // first bind only and a recycled EditText carries one.
        if (holder.getEtMultiSelect().getTag() != null) {
            return;
        }
        holder.getEtMultiSelect().setTag(holder);
        holder.getEtMultiSelect().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Writes to whichever model the holder shows when the text changes, trimmed: for
                // example, "  shop " is stored as "shop".
                answerOptionList.get(holder.getAdapterPosition()).setIsOtherText(s.toString().trim());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void openZoomImageActivity(String url) {
        // The zoom activity reads the image address from the "url" extra.
        Intent intent = new Intent(context, ZoomedImageActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }
}
