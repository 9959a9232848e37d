/*
 * Builds an ordered list of signup or sign-in screens, chosen once by the mode passed to the
 * constructor, and steps through it with a single cursor, currentPosition. The cursor starts at 0
 * and only stepUp and stepDown move it; the get*Fragment and hasNext queries only read it. A
 * shared SignupParams collects what the user enters across screens. hasMandatoryData checks that
 * data against the screen at the cursor, so canGoNext allows moving forward only when a later
 * screen exists and the current screen's required fields are filled.
 */
package com.synomex.model.Signup;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.synomex.fragment.BaseSignupFragment;
import com.synomex.fragment.CreateProfileFragment;
import com.synomex.fragment.CreateTeamFragment;
import com.synomex.fragment.DomainListFragment;
import com.synomex.fragment.InvitePeopleListFragment;
import com.synomex.fragment.LoginFragment;
import com.synomex.fragment.ProfileSummaryFragment;
import com.synomex.fragment.SignupWithEmailFragment;
import com.synomex.restrequest.SignUp.SignupParams;
import com.synomex.utils.Utility;

import java.util.ArrayList;
import java.util.List;

public class SignupWizard {

    public static final int SIGNUP = 0x64;
    public static final int JOIN = 0x65;
    public static final int LOGIN = 0x66;
    public static final int INVITE_PEOPLE = 0x67;
    /**
     * Form data shared by all screens, handed out by getProfile and checked by hasMandatoryData.
     */
    SignupParams profile;
    public enum SIGNUP_MODE {SIGNUP_MOBILE, SIGNUP_FROM_INVITAION, SIGNIN, INVITE_PEOPLE};
    public boolean isCompleted = false;
    List<BaseSignupFragment> signupFragments;
    int currentPosition;
    private SignupWizard() {
    }

    public SIGNUP_MODE signupMode;

    public SignupWizard(SIGNUP_MODE mode){
        signupMode=mode;
        signupFragments = new ArrayList<BaseSignupFragment>();
        currentPosition = 0;
        profile = new SignupParams();
        // The mode fixes the screen order; the default branch repeats the SIGNUP_MOBILE order of
        // email, team, profile, summary.
        switch (signupMode){
            case SIGNUP_MOBILE:
                signupFragments.add(SignupWithEmailFragment.newInstance());
                signupFragments.add(CreateTeamFragment.newInstance());
                signupFragments.add(CreateProfileFragment.newInstance());
                signupFragments.add(ProfileSummaryFragment.newInstance());
                break;
            case SIGNUP_FROM_INVITAION:
                signupFragments.add(CreateProfileFragment.newInstance());
                signupFragments.add(ProfileSummaryFragment.newInstance());
                        break;
            case SIGNIN:
                signupFragments.add(LoginFragment.newInstance(LoginFragment.LOGIN_MODE.EMAIL));
                // The domain list step is left out when Utility.isOPMConnect() is true, which
                // leaves a two-step sign-in of email then password.
                if(!Utility.isOPMConnect()) {
                    signupFragments.add(DomainListFragment.newInstance());
                }
                signupFragments.add(LoginFragment.newInstance(LoginFragment.LOGIN_MODE.PASSWORD));
                break;

            case INVITE_PEOPLE:
                signupFragments.add(InvitePeopleListFragment.newInstance());
                        break;
            default:
                signupFragments.add(SignupWithEmailFragment.newInstance());
                signupFragments.add(CreateTeamFragment.newInstance());
                signupFragments.add(CreateProfileFragment.newInstance());
                signupFragments.add(ProfileSummaryFragment.newInstance());
                break;
        }
    }
    /**
     * Appends after the mode's screens, so the added screen becomes the last step; the cursor does
     * not move.
     */
    public void addFragment(BaseSignupFragment fragment){
        this.signupFragments.add(fragment);
    }
    public BaseSignupFragment getCurrentFragment(){
        // Every mode adds at least one screen, so get(currentPosition) has an element at the
        // starting position 0.
        return  signupFragments == null?null:signupFragments.get(currentPosition);
    }
    public BaseSignupFragment getNextFragment(){
        // Looks one step ahead without moving the cursor; with 4 screens it returns null once the
        // cursor is at index 3.
        return signupFragments!= null && currentPosition<(this.signupFragments.size() -1) ?signupFragments.get(currentPosition+1):null;
    }
    public BaseSignupFragment getPrevFragment(){
        return signupFragments!= null && currentPosition!=0?signupFragments.get(currentPosition-1):null;
    }
    public BaseSignupFragment getFragmentAtIndex(int index){
        return signupFragments == null?null:signupFragments.get(index);
    }

    public boolean hasNext(){
        return signupFragments!= null && currentPosition<(this.signupFragments.size() -1)?true:false;
    }
    public boolean canGoBack(){
        return true;
    }

    /**
     * Needs both a following screen and filled required data for the current screen; on the last
     * screen it is false whatever the data holds.
     */
    public boolean canGoNext(){
        if(hasNext()){
            if(hasMandatoryData()){
                return true;
            }
            return false;
        }
        return false;
    }
    public int getCount(){
        return signupFragments==null?0:signupFragments.size();
    }

    /**
     * An equals match is tried first. The class-name fallback lets a different instance of the
     * same screen class map to that class's slot, returning the first such index; -1 when neither
     * test matches.
     */
    public int getIndexOfFragment(Fragment f) {
        if (signupFragments == null) {
            return -1;
        }
        if (!signupFragments.contains(f)) {
            // fall back to matching by fragment class
            int i = 0;
            for (BaseSignupFragment baseFrag : signupFragments) {
                if (baseFrag.getClass().getName().equalsIgnoreCase(f.getClass().getName())) {
                    return i;
                }
                i++;
            }
            return -1;
        }
        return signupFragments.indexOf(f);
    }

    /**
     * Recreates the profile if it is null, so callers get an object to write into.
     */
    public SignupParams getProfile() {
        if(profile == null){
            profile = new SignupParams();
        }
        return profile;
    }
    /**
     * Screens outside the four checked types, such as the login, domain and invite screens, count
     * as incomplete, so canGoNext stays false on them. TextUtils.isEmpty treats both null and ""
     * as missing.
     */
    public boolean hasMandatoryData() {
        boolean hasMandatoryData = true;
        if (getCurrentFragment() instanceof CreateTeamFragment) {
            if (android.text.TextUtils.isEmpty(profile.getTeamName())) {
                hasMandatoryData = false;
            }
        } else if (getCurrentFragment() instanceof CreateProfileFragment) {
            if (android.text.TextUtils.isEmpty(profile.getProfileName()) || android.text.TextUtils.isEmpty(profile.getPassword())) {
                hasMandatoryData = false;
            }
        } else if (getCurrentFragment() instanceof ProfileSummaryFragment) {
            // the summary step needs no further input
        } else if (getCurrentFragment() instanceof SignupWithEmailFragment) {
            if (android.text.TextUtils.isEmpty(profile.getEmail())) {
                hasMandatoryData = false;
            }
        } else {
            hasMandatoryData = false;
        }
        return hasMandatoryData;
    }

    public BaseSignupFragment stepUp(){
        // Pre-increments the cursor and returns the new screen; at the last index it returns null
        // and leaves the cursor as it was. With 4 screens, calls starting from 0 return indices 1,
        // 2, 3, then null.
        return (currentPosition >= signupFragments.size() -1)?null:getFragmentAtIndex(++currentPosition);
    }
    public BaseSignupFragment stepDown(){
        // Mirror of stepUp: at index 0 it returns null without moving the cursor.
        return (currentPosition == 0)?null:getFragmentAtIndex(--currentPosition);
    }

    public boolean isInvitePeopleMode() {
        if (SIGNUP_MODE.INVITE_PEOPLE == signupMode)
            return true;
        return false;
    }
}
