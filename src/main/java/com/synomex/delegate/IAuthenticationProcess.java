/*
 * Contract for saving each value gathered during sign-up and authentication: contact details,
 * organisation, terms acceptance, OTP data and its timestamps, status, and the sync and
 * contact-load times. The long-typed dates are passed as numbers, while the profile photo update
 * date is a String.
 */
package com.synomex.delegate;

public interface IAuthenticationProcess {
	
	public void saveEmail(String email);
	
	public void savePhone(String phoneNumber);
	
	public void saveCountryCode(String countryCode);
	
	public void saveOrgID(String orgID);
	
	public void saveTermAndConditionAcceptedFlag(boolean isAccepted);
	
	public void saveOTPMethod(String otpMethod);
	
	public void saveOTP(String otp);
	
	public void saveOTPRequestDate(long otpRequestDate);
	
	public void saveOtpValidationDate(long otpValidationDate);
	
	public void saveStatus(String status);
	
	public void saveAuthenticationDate(long authenticationDate);
	
	public void saveProfileVarificationDate(long profileVarificationDate);
	
	public void saveSyncDate(long syncDate);
	
	public void saveProfilePhotoUpdateDate(String photoUpdateDate);
	
	public void saveLoadContactTime(long loadContactTime);
    
    public void saveSyncContactTime(long syncContactTime);
}
