/*
 * Shows a four-option multiple-choice quiz with one PhraseSet per question. The item's score picks
 * the prompt. Score 1 shows the greeting in English or Vietnamese and lists the options in German.
 * Score 2 shows the German greeting and lists the options in the chosen language. Any other score
 * shows an audio button instead of text. The mark beside each option comes from the priority field
 * of the matching Phrase. Tapping an option rewrites those priorities in place and rebinds only
 * that row. Audio taps go to a ViewTapListener, so setListener has to be called before then.
 */
package com.zalretro.book.giaotieptiengduc.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalretro.book.giaotieptiengduc.MyApplication;
import com.zalretro.book.giaotieptiengduc.R;
import com.zalretro.book.giaotieptiengduc.listener.ViewTapListener;
import com.zalretro.book.giaotieptiengduc.model.entity.Phrase;
import com.zalretro.book.giaotieptiengduc.model.entity.PhraseSet;
import com.zalretro.book.giaotieptiengduc.utils.TranslateUtils;

import java.util.ArrayList;

public class TestPhraseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    /**
     * Questions in display order. Tapping an option changes their Phrase priorities in place, so
     * whoever holds this list also sees the choices.
     */
    ArrayList<PhraseSet> items;

    ViewTapListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPhrase((TestPhraseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPhraseHolder(parent, viewType);
    }

    public TestPhraseAdapter(Context context, ArrayList<PhraseSet> items) {
        this.context = context;
        this.items = items;
    }

    public TestPhraseViewHolder createPhraseHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.recycler_item_test_phrase_row, parent, false);
        return new TestPhraseAdapter.TestPhraseViewHolder(itemView);
    }

    /**
     * priority encodes the mark beside an option: -1 hides it, 1001 and 1003 show icon_true_small
     * and 1002 shows icon_false_small. Any other value, including 1000 for the user's choice, shows
     * icon_check.
     */
    public void bindAnswerIcon( Phrase answer, ImageView answerCheck){

        if( answer.priority == -1){

            answerCheck.setVisibility(View.GONE);
        }
        else{
            answerCheck.setVisibility(View.VISIBLE);

            int icon_id = R.drawable.icon_check;

            if( answer.priority == 1001 || answer.priority == 1003){

                icon_id = R.drawable.icon_true_small;
            }
            else if( answer.priority == 1002){

                icon_id = R.drawable.icon_false_small;
            }

            // The drawable is set on every bind because recycled holders keep the image from their
            // last question.
            Drawable image = ContextCompat.getDrawable(context, icon_id);
            answerCheck.setImageDrawable(image);
        }
    }

    /**
     * Marks exactly one option with 1000 and clears the other three to -1, which also wipes any
     * 1001, 1002 or 1003 result marks. An answer_index outside 0 to 3 changes nothing.
     */
    private void selectAnswer(int index, int answer_index){


        // Changing the shared PhraseSet keeps the choice when the row scrolls away and is bound
        // again.
        PhraseSet item = items.get(index);

        if( answer_index == 0){

            item.question.priority = 1000;      // selected
            item.answer.priority = -1;          // none
            item.dialogue.priority = -1;        // none
            item.example.priority = -1;         // none
        }
        else if( answer_index == 1){

            item.question.priority = -1;        // none
            item.answer.priority = 1000;        // selected
            item.dialogue.priority = -1;        // none
            item.example.priority = -1;         // none
        }
        else if( answer_index == 2){

            item.question.priority = -1;        // none
            item.answer.priority = -1;          // none
            item.dialogue.priority = 1000;      // selected
            item.example.priority = -1;         // none
        }
        else if( answer_index == 3){

            item.question.priority = -1;        // none
            item.answer.priority = -1;          // none
            item.dialogue.priority = -1;        // none
            item.example.priority = 1000;       // selected
        }
    }

    public void bindPhrase(TestPhraseViewHolder holder, final int position) {

        // Labels are resolved on every bind, so a change of language shows up the next time a row
        // is bound.
        int selectedLanguage = MyApplication.getInstance().getSelectedLanguage();
        String title_translate_to_chinese = context.getString(TranslateUtils.getStringResourceId(context,"translate_to_chinese", selectedLanguage));
        String title_translate_to_vietnam = context.getString(TranslateUtils.getStringResourceId(context,"translate_to_vietnam", selectedLanguage));
        String title_listen = context.getString(TranslateUtils.getStringResourceId(context,"title_listen_pronound", selectedLanguage));
        String title_question = context.getString(TranslateUtils.getStringResourceId(context,"title_question", selectedLanguage));


        PhraseSet item = items.get(position);

        // The mode label starts as the Chinese label. Score 2 switches it to the Vietnam label and
        // scores other than 1 and 2 switch it to the listen label.
        String title = title_translate_to_chinese;

        // Both visibilities are set in each branch because a recycled holder may have shown the
        // other mode.
        if( item.score == 1 || item.score == 2){

            holder.questionView.setVisibility(View.VISIBLE);
            holder.audioButton.setVisibility(View.GONE);
            if( item.score == 1){

                String greeting = item.greeting.english;
                // A selectedLanguage of 0 gives English; any other value gives Vietnamese.
                if( selectedLanguage != 0){
                    greeting = item.greeting.vietnamese;
                }

                holder.questionView.setText(greeting);
            }
            else{
                // The German text is stored in a form that has to go through decryptString before
                // it can be shown.
                String german = TranslateUtils.decryptString( item.greeting.german );
                holder.questionView.setText(german);

                title = title_translate_to_vietnam;
            }
        }
        else{
            holder.questionView.setVisibility(View.GONE);
            holder.audioButton.setVisibility(View.VISIBLE);

            // The audio tap reports the position from bind time.
            holder.audioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    listener.onAudioClick(view, position);
                }
            });

            title = title_listen;
        }

        // Numbering starts at 1. Example: position 4 shows the question label, then "5: (" and the
        // mode label and ")".
        holder.numberView.setText(title_question + " " + ( position + 1 ) + ": " + "(" + title + ")");

        // Only score 1 lists the options in German. Every other score uses English or Vietnamese,
        // by the same language rule as the prompt.
        if( item.score == 1){

            String answer = TranslateUtils.decryptString( item.question.german );
            holder.answerTitle1.setText("  A. " + answer);

            answer = TranslateUtils.decryptString( item.answer.german );
            holder.answerTitle2.setText("  B. " + answer);

            answer = TranslateUtils.decryptString( item.dialogue.german );
            holder.answerTitle3.setText("  C. " + answer);

            answer = TranslateUtils.decryptString( item.example.german );
            holder.answerTitle4.setText("  D. " + answer);
        }
        else{

            String answer1, answer2, answer3, answer4;

            if( selectedLanguage == 0) {

                answer1 = item.question.english;
                answer2 = item.answer.english;
                answer3 = item.dialogue.english;
                answer4 = item.example.english;
            }
            else{

                answer1 = item.question.vietnamese;
                answer2 = item.answer.vietnamese;
                answer3 = item.dialogue.vietnamese;
                answer4 = item.example.vietnamese;
            }

            holder.answerTitle1.setText("  A. " + answer1);
            holder.answerTitle2.setText("  B. " + answer2);
            holder.answerTitle3.setText("  C. " + answer3);
            holder.answerTitle4.setText("  D. " + answer4);
        }

        // Each option's mark comes from its own Phrase, in the order question, answer, dialogue,
        // example for A to D.
        bindAnswerIcon( item.question, holder.answerCheck1);
        bindAnswerIcon( item.answer, holder.answerCheck2);
        bindAnswerIcon( item.dialogue, holder.answerCheck3);
        bindAnswerIcon( item.example, holder.answerCheck4);


        // After the choice is recorded, only this row is rebound, which redraws all four marks.
        // Example: tapping B sets answer to 1000 and the other three to -1, so only B shows
        // icon_check.
        holder.answerRow1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                selectAnswer(position,0);
                notifyItemChanged(position);
            }
        });

        holder.answerRow2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                selectAnswer(position,1);
                notifyItemChanged(position);
            }
        });

        holder.answerRow3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                selectAnswer(position,2);
                notifyItemChanged(position);
            }
        });

        holder.answerRow4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                selectAnswer(position, 3);
                notifyItemChanged(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Fields numbered 1 to 4 hold the views for options A to D, which are bound from question,
     * answer, dialogue and example.
     */
    public class TestPhraseViewHolder extends RecyclerView.ViewHolder {
        TextView numberView;
        TextView questionView;
        ImageButton audioButton;

        RelativeLayout answerRow1;
        RelativeLayout answerRow2;
        RelativeLayout answerRow3;
        RelativeLayout answerRow4;

        TextView answerTitle1;
        TextView answerTitle2;
        TextView answerTitle3;
        TextView answerTitle4;

        ImageView answerCheck1;
        ImageView answerCheck2;
        ImageView answerCheck3;
        ImageView answerCheck4;


        public TestPhraseViewHolder(View itemView) {
            super(itemView);

            numberView = (TextView) itemView.findViewById(R.id.titleNumberQuestion);

            questionView = (TextView) itemView.findViewById(R.id.titleQuestion);
            audioButton = (ImageButton) itemView.findViewById(R.id.audioQuestion);

            answerRow1 = (RelativeLayout) itemView.findViewById(R.id.viewAnswer1);
            answerRow2 = (RelativeLayout) itemView.findViewById(R.id.viewAnswer2);
            answerRow3 = (RelativeLayout) itemView.findViewById(R.id.viewAnswer3);
            answerRow4 = (RelativeLayout) itemView.findViewById(R.id.viewAnswer4);

            answerTitle1 = (TextView) itemView.findViewById(R.id.titleAnswer1);
            answerTitle2 = (TextView) itemView.findViewById(R.id.titleAnswer2);
            answerTitle3 = (TextView) itemView.findViewById(R.id.titleAnswer3);
            answerTitle4 = (TextView) itemView.findViewById(R.id.titleAnswer4);

            answerCheck1 = (ImageView) itemView.findViewById(R.id.checkAnswer1);
            answerCheck2 = (ImageView) itemView.findViewById(R.id.checkAnswer2);
            answerCheck3 = (ImageView) itemView.findViewById(R.id.checkAnswer3);
            answerCheck4 = (ImageView) itemView.findViewById(R.id.checkAnswer4);

        }
    }

    /**
     * Needed before any audio button is tapped, because that handler calls the listener directly.
     */
    public void setListener(ViewTapListener listener) {
        this.listener = listener;
    }
}
