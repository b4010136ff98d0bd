/*
 * Shows a multiple-choice question on screen and grades the player's picks. The question arrives
 * as plist XML in an intent extra and is parsed into a BankQuestion that holds a
 * BankQuestionAnswer array. Each answer gets its own row with a checkbox, and the checkbox at
 * index i is graded against answer i. Grading can start from a change to a text row's checkbox, a
 * tap on a text row's label, or the submit button. Grading then fixes each wrong checkbox and
 * passes the verdict to the inherited showResult(boolean, String).
 */
package com.cynovik.treasurehunt.challenge;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynovik.plist.util.PList;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListString;
import com.cynovik.treasurehunt.R;
import com.cynovik.treasurehunt.TreasureHuntApp;
import com.cynovik.treasurehunt.downloader.DownloadManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xml.sax.SAXException;

public class MultipleChoice extends ChallengeBase{
	/**
	 * Key of the intent extra that carries the question's plist XML.
	 */
	private static final String INTENT_CHALLENGE_PARAMETER = "CHALLENGE_PARAMETER";
	
	private BankQuestion mQuestion = null;
	/**
	 * Indexed in step with mQuestion.getAnswers(), so showResult() can compare entry i with answer
	 * i.
	 */
	private CheckBox[] mAnswerCheckBoxes = null;

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		PList questionPList;
		try{
			String parameter = getIntent().getStringExtra(INTENT_CHALLENGE_PARAMETER);
			// The extra is encoded as UTF-8 bytes so it can be parsed as a stream.
			questionPList = TreasureHuntApp.getPListFromInputStream(new ByteArrayInputStream(parameter.getBytes("UTF-8")));
		}catch (IOException e) {
			e.printStackTrace();
			
			// If the question cannot be parsed, the challenge screen is closed.
			finish();
			return;
		}catch (SAXException e) {
			e.printStackTrace();
			
			finish();
			return;
		}
		
		PListDict root = (PListDict)questionPList.getRootElement();
		// mGameId and mGameLocale are inherited fields, and initAnswers() uses them to find answer
		// images on disk.
		if (root == null || mGameId == null || mGameLocale == null) {
			return;
		}
		
		mQuestion = new BankQuestion(root);
		// initAnswers() must run before the button is wired up, because showResult() reads the
		// mAnswerCheckBoxes array that it fills.
		initQuestion();
		initAnswers();
		
		Button btnContinue = (Button) findViewById(R.id.multiple_choice_btn_submit);
		// The submit button shows for image-only answers alone; text answers' listeners call
		// showResult() directly.
		btnContinue.setVisibility(mQuestion.getAnswers()[0].isOnlyImage() ? View.VISIBLE : View.GONE);
		btnContinue.setTypeface(mTypeface);
		btnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showResult();
			}
		});
	}

	@Override protected View getMainView(FrameLayout main) {
		return getLayoutInflater().inflate(R.layout.activity_multiple_choice, main, false);
	}
	
	private void initQuestion(){
		TextView question = (TextView) findViewById(R.id.multiple_choice_question_text);
		question.setText(mQuestion.getText());
		question.setTypeface(mTypeface);
	}
	
	/**
	 * The answer counts as correct only if every checkbox state equals its answer's isCorrect. For
	 * example, with correct flags [true, false] and boxes [checked, checked], box 1 does not
	 * match, so result is false and box 1 is unchecked.
	 */
	private void showResult(){
		BankQuestionAnswer[] answers = mQuestion.getAnswers();
		boolean result = true;
		for (int i = 0, count = answers.length; i < count; ++i) {
			if (mAnswerCheckBoxes[i].isChecked() != answers[i].isCorrect()) {
				result = false;
				// Detached first, so the correction does not grade the answers again.
				mAnswerCheckBoxes[i].setOnCheckedChangeListener(null);
                mAnswerCheckBoxes[i].toggle();
				// A box the player wrongly checked ends up selected, which sets it apart from a
				// correct answer that the code checks on the player's behalf.
				mAnswerCheckBoxes[i].setSelected(!answers[i].isCorrect());
			}
		}
		
		showResult(result, getString(result ? R.string.correct_answer : R.string.wrong_answer));
	}
	
	private void initAnswers() {
		BankQuestionAnswer[] answers = mQuestion.getAnswers();
		final int count = answers.length;
		// The first answer decides the row style for every answer, so there must be at least one
		// answer.
		boolean onlyImage = answers[0].isOnlyImage();
		
		LayoutInflater inflater = getLayoutInflater();
		LinearLayout answersContainer = (LinearLayout) findViewById(R.id.multiple_choice_answers);

		mAnswerCheckBoxes = new CheckBox[count];
		RelativeLayout answerLayout = null;
		for (int i = 0; i < count; ++i) {
			// Rows with text come from answers that are not image-only.
			if (!onlyImage) {
				answerLayout = (RelativeLayout) inflater.inflate(R.layout.bank_question_answer, answersContainer, false);

                mAnswerCheckBoxes[i] = (CheckBox)answerLayout.findViewById(R.id.bank_question_answer_checkbox);
				// The box is unchecked before any listener is attached, so this call does not
				// trigger grading.
				mAnswerCheckBoxes[i].setChecked(false);
				// A text row whose answer has no text gets no listeners, so toggling it does not
				// grade.
				if (answers[i].getText() != null) {
					TextView lbl = (TextView) answerLayout.findViewById(R.id.bank_question_answer_text);
					lbl.setTypeface(mTypeface);
					lbl.setText(answers[i].getText());
					// The tag lets the label's click listener find the checkbox in the same row.
					lbl.setTag(mAnswerCheckBoxes[i]);

                    lbl.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CheckBox checkBox = (CheckBox) view.getTag();
                            // Without this, toggle() would fire the checkbox's own listener and
                            // grade a second time on top of the call below.
                            checkBox.setOnCheckedChangeListener(null);
                            checkBox.toggle();
                            showResult();
                        }
                    });

                    // On a text question, the first change to any box grades the whole question
                    // straight away.
                    mAnswerCheckBoxes[i].setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            showResult();
                        }
                    });
				}
				
				// Every row is inflated from the same layout, so this swaps the shared id for one
				// based on the row's hash code.
				answerLayout.setId(answerLayout.hashCode());
				answersContainer.addView(answerLayout);
			} else {
				// An image-only answer shows its image beside its checkbox; the submit button grades.
				answerLayout = (RelativeLayout) inflater.inflate(R.layout.bank_question_answer, answersContainer, false);
				// Image rows get no listeners, so only the submit button grades them.
				mAnswerCheckBoxes[i] = (CheckBox) answerLayout.findViewById(R.id.bank_question_answer_checkbox);
				((TextView) answerLayout.findViewById(R.id.bank_question_answer_text)).setCompoundDrawablesWithIntrinsicBounds(
						new BitmapDrawable(getResources(), DownloadManager.ResourceManager.getGameImage(mGameId, mGameLocale, answers[i].getImageUrl())), null, null, null);
				answersContainer.addView(answerLayout);
			}
		}
	}

	private RelativeLayout.LayoutParams generateAnswerLayoutParams(int index){
		return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	}
	
	// MultipleChoice data model class
	private static class MultiInfo{
		protected static final String PLIST_KEY_TEXT = "text";
		protected static final String PLIST_KEY_AUDIO = "audio";
		protected static final String PLIST_KEY_IMAGE = "image";
		
		protected String mText;
		protected String mAudioUrl;
		protected String mImageUrl;
		
		public MultiInfo(PListDict root){
			mText = getStringOrNull(root, PLIST_KEY_TEXT);
			mAudioUrl = getStringOrNull(root, PLIST_KEY_AUDIO);
			mImageUrl = getStringOrNull(root, PLIST_KEY_IMAGE);
		}
		
		public String getText() { return mText; }
		public String getAudioUrl() { return mAudioUrl; }
		public String getImageUrl() { return mImageUrl; }
		
		protected String getStringOrNull(PListDict root, String key){
			// With null as the default, an absent key makes the getter return null.
			PListString item = root.getConfigurationWithDefault(key, null);
			return item != null ? item.getValue() : null;
		}
	}
	
	static class BankQuestion extends MultiInfo{
		private static final String PLIST_KEY_ANSWERS = "answers";
		
		private BankQuestionAnswer[] mAnswers = null;

		public BankQuestion(PListDict root) {
			super(root);
			
			PListArray answers = root.getConfigurationArray(PLIST_KEY_ANSWERS);
			final int count = answers.size();
			mAnswers = new BankQuestionAnswer[count];
			for (int i = 0; i < count; ++i) {
				// Each element of the "answers" array must be a dict that describes one answer.
				mAnswers[i] = new BankQuestionAnswer((PListDict)answers.get(i));
			}
		}
		
		public BankQuestionAnswer[] getAnswers() {
			return mAnswers; 
		}
	}
	
	static class BankQuestionAnswer extends MultiInfo{
		private static final String PLIST_VALUE_TRUE  = "True";
		private static final String PLIST_KEY_IS_CORRECT  = "is_correct";
		
		private boolean mIsCorrect = false;

		public BankQuestionAnswer(PListDict root) {
			super(root);
			
			PListString isCorrect = root.getConfiguration(PLIST_KEY_IS_CORRECT);
			// Only the exact string "True" marks an answer correct. Any other value, such as
			// "true", means the answer is wrong.
			mIsCorrect = isCorrect.getValue().equals(PLIST_VALUE_TRUE) ? true : false;
		}

		public boolean isCorrect() { return mIsCorrect; }
		
		public boolean isOnlyImage(){
			// True only when an image is set and both text and audio are absent.
			return mText == null && mAudioUrl == null && mImageUrl != null;
		}
	}
}
