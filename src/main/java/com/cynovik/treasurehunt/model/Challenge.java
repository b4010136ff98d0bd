/*
 * Builds a serializable challenge record from one plist dictionary: id, name, image, integer
 * score, a parameter string and an optional reward item id and ext name. The constructor reads
 * every field once and the getters only return them. For a multiple-choice challenge the parameter
 * holds a complete plist XML document built around the bank question entry; for any other
 * challenge it is the plain parameter string.
 */
package com.cynovik.treasurehunt.model;

import com.cynovik.plist.util.PListDict;

import java.io.Serializable;

public class Challenge implements Serializable {
	/**
	 * Challenge name that switches the constructor from the plain parameter string to the wrapped
	 * question bank.
	 */
	private static final String MULTIPLE_CHOICE = "multiple_choice";
	
	private static final long serialVersionUID = 1270135105539484948L;
	private static final String PLIST_KEY_ID = "id";
	private static final String PLIST_KEY_CHALLENGE = "challenge";
	private static final String PLIST_KEY_CHALLENGE_PARAMETER = "challenge_parameter";
	private static final String PLIST_KEY_CHALLENGE_IMAGE = "challenge_image";
	private static final String PLIST_KEY_CHALLENGE_SCORE = "challenge_score";
	
	private static final String PLIST_KEY_BANK_QUESTION = "bank_question";
	private static final String PLIST_KEY_IMAGE = "image";
	
	private static final String PLIST_KEY_GAME_ITEM_REWARD = "game_item_reward";
	private static final String PLIST_KEY_EXT_NAME = "ext_name";
	
	private String mId = null;
	private int mScore = 0;
	private String mChallengeName = null;
	private String mChallengeImage = null;
	private String mChallengeParameter = null;
	private String mRewardItemId = null;
	private String mRewardItemExtName = null;
	private String mRewardIteamImage = null;
	
	public Challenge(PListDict root) {
		mId = root.getConfiguration(PLIST_KEY_ID).getValue();
		mChallengeName = root.getConfiguration(PLIST_KEY_CHALLENGE).getValue();
		mChallengeImage = root.getConfiguration(PLIST_KEY_CHALLENGE_IMAGE).getValue();
		// The score must be a decimal integer string, such as "10" giving 10; anything else makes
		// Integer.parseInt throw NumberFormatException and the challenge is not built.
		mScore = Integer.parseInt(root.getConfiguration(PLIST_KEY_CHALLENGE_SCORE).getValue());
		// The name entry must be present, and the match is exact and case-sensitive, so
		// "Multiple_Choice" takes the plain parameter branch.
		if (mChallengeName.equals(MULTIPLE_CHOICE)) {
			// wrap the question bank into a standalone plist document
			mChallengeParameter = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\">\n%s\n</plist>";
			// The serialized bank question replaces %s between the plist tags; because it is
			// passed as a format argument, any % signs inside it are copied as they are. The
			// bank_question entry must be present for this call to succeed.
			mChallengeParameter = String.format(mChallengeParameter, root.getConfigurationObject(PLIST_KEY_BANK_QUESTION).getPListString());
		} else {
			mChallengeParameter = root.getConfiguration(PLIST_KEY_CHALLENGE_PARAMETER).getValue();
		}
		
		// The reward is optional: when the entry is absent, the reward id and ext name stay null,
		// and GameProgress.addRewardItem grants nothing because it checks getRewardItemId for
		// null.
		PListDict rewardItem = root.getConfigurationObject(PLIST_KEY_GAME_ITEM_REWARD);
		if (rewardItem != null) {
			mRewardItemId = rewardItem.getConfiguration(PLIST_KEY_ID).getValue();
			mRewardItemExtName = rewardItem.getConfiguration(PLIST_KEY_EXT_NAME).getValue();
		}
	}
	
	public String getId() {
		return mId;
	}
	
	public String getChallengeName() {
		return mChallengeName;
	}
	
	public String getChallengeImage() {
		return mChallengeImage;
	}
	
	public String getChallengeParameter() {
		return mChallengeParameter;
	}
	
	public int getScore() {
		return mScore;
	}
	
	public String getRewardItemId() {
		return mRewardItemId;
	}
	
	public String getRewardItemExtName() {
		return mRewardItemExtName;
	}
	
	public String getRewardIteamImage() {
		return mRewardIteamImage;
	}
}
