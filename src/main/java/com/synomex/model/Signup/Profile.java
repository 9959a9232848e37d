/*
 * Holds what the user types during sign-up, unchecked; setters just store the value. The password
 * is kept as a plain String.
 */
package com.synomex.model.Signup;

/**
 * What the user enters while signing up: e-mail, profile name, password and the team.
 */
public class Profile {

    private String email;
    private String profileName;
    /**
     * Kept as typed; nothing here clears it after use.
     */
    private String password;
    private String teamName;
    /**
     * The team address as entered.
     */
    private String teamURL;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getTeamName() {
        return teamName;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public String getTeamURL() {
        return teamURL;
    }

    public void setTeamURL(String teamURL) {
        this.teamURL = teamURL;
    }
}
