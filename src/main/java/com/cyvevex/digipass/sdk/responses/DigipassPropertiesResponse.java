package com.cyvevex.digipass.sdk.responses;

/**
 * Digipass properties response.
 */
public class DigipassPropertiesResponse extends DigipassResponse
{

	/**
	 * Status service code.
	 */
	private byte status;

	/**
	 * Password is mandatory.
	 */
	private boolean passwordMandatory;

	/**
	 * Password protected.
	 */
	private boolean passwordProtected;

	/**
	 * Password min length.
	 */
	private int passwordMinLength;
	
	/**
	 * Password max length.
	 */
	private int passwordMaxLength;

	/**
	 * Password extra check.
	 */
	private boolean weakPasswordControl;

	/**
	 * Password check level.
	 */
	private byte passwordCheckLevel;

	/**
	 * Reset error counter on good password.
	 */
	private boolean penaltyResetAction;

	/**
	 * Password fatal error.
	 */
	private byte passwordFatal;

	/**
	 * Password fatal error counter.
	 */
	private byte passwordFatalCounter;

	/**
	 * Digipass Reactivation fatal error.
	 */
	private byte reactivationFatal;

	/**
	 * Reactivation fatal error counter.
	 */
	private byte reactivationFatalCounter;

	/**
	 * Serial number.
	 */
	private String serialNumber;

	/**
	 * Token derivation allowed.
	 */
	private boolean tokenDerivationSupported;

	/**
	 * High security configuration.
	 */
	private boolean highSecurity;

	/**
	 * DP+ high security configuration.
	 */
	private boolean dpPlusHighSecurity;

	/**
	 * Digipass version.
	 */
	private byte version;

	/**
	 * Digipass activation code in hexa.
	 */
	private boolean activationCodeFormatHexa;

	/**
	 * Digipass activation code with or without checksum control.
	 */
	private boolean useChecksumForActivationCode;

	private byte[] masterKey;

	private int iterationNumber;

	private byte iterationPower;

	private boolean useSecretDerivation;

	private byte storageVersion;

	private byte creationVersion;

	private boolean tokenDerivationActivated;

	private boolean passwordDerivationActivated;

	private boolean multiDeviceActivationEnabled;
	
	private Application activationCryptoApplication;
	
	private byte deviceIdBitsNumber;
	
	private byte deviceType;
	
	private byte sequenceNumber;
	
	private byte payloadKeyType;
	
	private boolean secureChannelEnabled;
	
	/**
	 * Instance constructor, do not set attributes.
	 * @param serviceCode status service code.
	 */
	public DigipassPropertiesResponse(int serviceCode)
	{
		super(serviceCode);
	}

	public DigipassPropertiesResponse(int serviceCode, Throwable cause)
	{
		super(serviceCode, cause);
	}

	/**
	 * Returns the digipass status.
	 * @return Digipass status.
	 */
	public byte getStatus()
	{
		return status;
	}

	/**
	 * Set the digipass status.
	 * @param status the Digipass status.
	 */
	public void setStatus(byte status)
	{
		this.status = status;
	}

	/**
	 * Returns the digipass serial number.
	 * @return Digipass serial number.
	 */
	public String getSerialNumber()
	{
		return serialNumber;
	}

	/**
	 * Set the digipass serial number.
	 * @param serialNumber the serial number.
	 */
	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	/**
	 * Returns true if the digipass password is mandatory.
	 * @return true if password enabled.
	 */
	public boolean isPasswordEnabled()
	{
		return passwordMandatory;
	}

	public boolean isPasswordMandatory()
	{
		return passwordMandatory;
	}

	public void setPasswordMandatory(boolean enabled)
	{
		this.passwordMandatory = enabled;
	}

	public boolean isPasswordProtected()
	{
		return passwordProtected;
	}

	public void setPasswordProtected(boolean passwordProtected)
	{
		this.passwordProtected = passwordProtected;
	}

	/**
	 * Return the password minimum length.
	 * @return Password minimum length.
	 */
	public int getPasswordMinLength()
	{
		return passwordMinLength;
	}

	public void setPasswordMinLength(int passwordLength)
	{
		this.passwordMinLength = passwordLength;
	}

	/**
	 * Returns the password check level.
	 * @return password check level.
	 */
	public byte getPasswordCheckLevel()
	{
		return passwordCheckLevel;
	}

	public void setPasswordCheckLevel(byte passwordCheckLevel)
	{
		this.passwordCheckLevel = passwordCheckLevel;
	}

	/**
	 * Return true if the digipass reset password error counter on good password
	 * present.
	 * @return true if digipass reset password error counter on good password.
	 */
	public boolean isPenaltyResetAction()
	{
		return penaltyResetAction;
	}

	public void setPenaltyResetAction(boolean penaltyResetAction)
	{
		this.penaltyResetAction = penaltyResetAction;
	}

	/**
	 * Return true if the weak password control is present.
	 * @return true if weak password control.
	 */
	public boolean isWeakPasswordControl()
	{
		return weakPasswordControl;
	}

	public void setWeakPasswordControl(boolean weakPasswordControl)
	{
		this.weakPasswordControl = weakPasswordControl;
	}

	/**
	 * Return the password fatal error value.
	 * @return Password fatal error value.
	 */
	public byte getPasswordFatal()
	{
		return passwordFatal;
	}

	public void setPasswordFatal(byte passwordFatal)
	{
		this.passwordFatal = passwordFatal;
	}
	
	/**
	 * Return the password fatal error counter.
	 * @return Fatal password locked counter
	 */
	public byte getPasswordFatalCounter()
	{
		return passwordFatalCounter;
	}

	public void setPasswordFatalCounter(byte passwordFatalCounter)
	{
		this.passwordFatalCounter = passwordFatalCounter;
	}

	/**
	 * Return the reactivation fatal error value.
	 * @return Reactivation fatal error value.
	 */
	public byte getReactivationFatal()
	{
		return reactivationFatal;
	}

	public void setReactivationFatal(byte reactivationFatal)
	{
		this.reactivationFatal = reactivationFatal;
	}
	
	/**
	 * Return the reactivation fatal error counter.
	 * @return Fatal reactivation locked counter
	 */
	public byte getReactivationFatalCounter()
	{
		return reactivationFatalCounter;
	}

	public void setReactivationFatalCounter(byte fatalReactivationCounter)
	{
		this.reactivationFatalCounter = fatalReactivationCounter;
	}

	/**
	 * Return true if the digipass supports token derivation.
	 * @return true if the digipass support token derivation.
	 */
	public boolean isTokenDerivationSupported()
	{
		return tokenDerivationSupported;
	}

	public void setTokenDerivationSupported(boolean tokenDerivationSupported)
	{
		this.tokenDerivationSupported = tokenDerivationSupported;
	}

	/**
	 * Returns true if security is high.
	 * @return true if digipass use high security configuration.
	 */
	public boolean isHighSecurity()
	{
		return highSecurity;
	}

	public void setHighSecurity(boolean highSecurity)
	{
		this.highSecurity = highSecurity;
	}

	/**
	 * Returns the digipass applications.
	 * @return list of Digipass applications.
	 */
	public Application[] getApplications()
	{
		return applications;
	}

	public void setApplications(Application[] applications)
	{
		this.applications = applications;
	}

	/**
	 * Returns the current digipass time in UTC.
	 * @return Digipass time in UTC.
	 */
	public long getUtcTime()
	{
		return utcTime;
	}

	public void setUtcTime(long utcTime)
	{
		this.utcTime = utcTime;
	}

	public void setVersion(byte version)
	{
		this.version = version;
	}

	/**
	 * Returns the digipass version.
	 * @return Digipass version.
	 */
	public byte getVersion()
	{
		return version;
	}

	/**
	 * Returns the password maximum length.
	 * @return Password maximum length
	 */
	public int getPasswordMaxLength()
	{
		return passwordMaxLength;
	}

	public void setPasswordMaxLength(int passwordMaxLength)
	{
		this.passwordMaxLength = passwordMaxLength;
	}

	/**
	 * Returns true if the digipass is DP+ and the security is high.
	 * @return true if Digipass is DP+ and the security is high.
	 */
	public boolean isDpPlusHighSecurity()
	{
		return dpPlusHighSecurity;
	}

	public void setDpPlusHighSecurity(boolean dpPlusHighSecurity)
	{
		this.dpPlusHighSecurity = dpPlusHighSecurity;
	}

	/**
	 * The digipass accept activation code in hexa format.
	 * @return true if digipass accept activation code in hexa format.
	 */
	public boolean isActivationCodeFormatHexa()
	{
		return activationCodeFormatHexa;
	}

	public void setActivationCodeFormatHexa(boolean activationCodeFormatHexa)
	{
		this.activationCodeFormatHexa = activationCodeFormatHexa;
	}

	/**
	 * Returns true if a checksum is used for the activation code.
	 * @return true if a checksum is used for the activation code.
	 */
	public boolean isUseChecksumForActivationCode()
	{
		return useChecksumForActivationCode;
	}

	public void setUseChecksumForActivationCode(boolean useChecksumForActivationCode)
	{
		this.useChecksumForActivationCode = useChecksumForActivationCode;
	}

	public byte[] getMasterKey()
	{
		return masterKey;
	}

	public void setMasterKey(byte[] masterKey)
	{
		this.masterKey = masterKey;
	}

	public int getIterationNumber()
	{
		return iterationNumber;
	}

	public void setIterationNumber(int iterationNumber)
	{
		this.iterationNumber = iterationNumber;
	}

	public byte getIterationPower()
	{
		return iterationPower;
	}

	public void setIterationPower(byte iterationPower)
	{
		this.iterationPower = iterationPower;
	}

	public boolean isUseSecretDerivation()
	{
		return useSecretDerivation;
	}

	public void setUseSecretDerivation(boolean useSecretDerivation)
	{
		this.useSecretDerivation = useSecretDerivation;
	}

	public byte getStorageVersion()
	{
		return storageVersion;
	}

	public void setStorageVersion(byte storageVersion)
	{
		this.storageVersion = storageVersion;
	}

	public byte getCreationVersion()
	{
		return creationVersion;
	}

	public void setCreationVersion(byte creationVersion)
	{
		this.creationVersion = creationVersion;
	}

	public boolean isTokenDerivationActivated()
	{
		return tokenDerivationActivated;
	}

	public void setTokenDerivationActivated(boolean tokenDerivationActivated)
	{
		this.tokenDerivationActivated = tokenDerivationActivated;
	}

	public boolean isPasswordDerivationActivated()
	{
		return passwordDerivationActivated;
	}

	public void setPasswordDerivationActivated(boolean passwordDerivationActivated)
	{
		this.passwordDerivationActivated = passwordDerivationActivated;
	}

	public boolean isMultiDeviceActivationEnabled()
	{
		return multiDeviceActivationEnabled;
	}

	public void setMultiDeviceActivationEnabled(boolean multiDeviceActivationEnabled)
	{
		this.multiDeviceActivationEnabled = multiDeviceActivationEnabled;
	}

	public Application getActivationCryptoApplication()
	{
		return activationCryptoApplication;
	}

	public void setActivationCryptoApplication(Application activationCryptoApplication)
	{
		this.activationCryptoApplication = activationCryptoApplication;
	}

	public byte getDeviceIdBitsNumber()
	{
		return deviceIdBitsNumber;
	}

	public void setDeviceIdBitsNumber(byte deviceIdBitsNumber)
	{
		this.deviceIdBitsNumber = deviceIdBitsNumber;
	}

	public byte getDeviceType()
	{
		return deviceType;
	}

	public void setDeviceType(byte deviceType)
	{
		this.deviceType = deviceType;
	}

	public byte getSequenceNumber()
	{
		return sequenceNumber;
	}

	public void setSequenceNumber(byte sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}

	public byte getPayloadKeyType()
	{
		return payloadKeyType;
	}

	public void setPayloadKeyType(byte payloadKeyType)
	{
		this.payloadKeyType = payloadKeyType;
	}

	public boolean isSecureChannelEnabled()
	{
		return secureChannelEnabled;
	}

	public void setSecureChannelEnabled(boolean secureChannelEnabled)
	{
		this.secureChannelEnabled = secureChannelEnabled;
	}

	private Application[] applications;

	private long utcTime;

	/**
	 * Application properties.
	 */
	public static class Application
	{
		/**
		 * Application index.
		 */
		private byte index;

		/**
		 * Digipass authentication mode.
		 */
		private String authenticationMode;

		/**
		 * Output type.
		 */
		private byte outputType;

		/**
		 * Response length.
		 */
		private int responseLength;

		/**
		 * true if last activation is a DPPlus activation.
		 */
		private boolean dpPlus;

		/**
		 * Minimum length for each data field.
		 */
		private byte[] dataFieldsMinLength;

		/**
		 * Maximum length for each data field.
		 */
		private byte[] dataFieldsMaxLength;

		/**
		 * Length of hostcode
		 */
		private int hostCodeLength;

		/**
		 * Check digit present.
		 */
		private boolean checkDigit;

		/**
		 * Application codeword.
		 */
		private byte[] codeword;

		/**
		 * true if the application is enabled, false otherwise.
		 */
		private boolean enabled;

		/**
		 * Number of data fields needed.
		 */
		private byte dataFieldNumber;

		/**
		 * Event counter.
		 */
		private long eventCounter;

		/**
		 * true if an event is used, else false.
		 */
		private boolean eventBased;

		/**
		 * true if a time step is used, else false.
		 */
		private boolean timeBased;

		/**
		 * Time step.
		 */
		private int timeStep;

		/**
		 * last time used, in UTC format.
		 */
		private long lastTimeUsed;

		/**
		 * Application name.
		 */
		private String name;

		private boolean scoreCapable;

		/**
		 * Returns true if the application is enabled.
		 * @return true if the application is enabled, false otherwise.
		 */
		public boolean isEnabled()
		{
			return enabled;
		}

		public void setEnabled(boolean enabled)
		{
			this.enabled = enabled;
		}

		/**
		 * Return the challenge/response length.
		 * @return the challenge/response length.
		 */
		public int getResponseLength()
		{
			return responseLength;
		}

		public void setResponseLength(int responseLength)
		{
			this.responseLength = responseLength;
		}

		/**
		 * Return the code host length.
		 * @return code host length.
		 */
		public int getHostCodeLength()
		{
			return hostCodeLength;
		}

		public void setHostCodeLength(int hostCodeLength)
		{
			this.hostCodeLength = hostCodeLength;
		}

		/**
		 * Return check digit status.
		 * @return return true if check digit is present.
		 */
		public boolean isCheckDigit()
		{
			return checkDigit;
		}

		public void setCheckDigit(boolean checkDigit)
		{
			this.checkDigit = checkDigit;
		}

		/**
		 * Returns the number of data fields.
		 * @return number of data fields.
		 */
		public byte getDataFieldNumber()
		{
			return dataFieldNumber;
		}

		public void setDataFieldNumber(byte dataFieldNumber)
		{
			this.dataFieldNumber = dataFieldNumber;
		}

		/**
		 * Return the minimum length for each data field.
		 * @return data field's minimum length.
		 */
		public byte[] getDataFieldsMinLength()
		{
			return dataFieldsMinLength;
		}

		public void setDataFieldsMinLength(byte[] dataFieldsMinLength)
		{
			this.dataFieldsMinLength = dataFieldsMinLength;
		}

		/**
		 * Return the maximum length for each data field.
		 * @return data field's maximum length.
		 */
		public byte[] getDataFieldsMaxLength()
		{
			return dataFieldsMaxLength;
		}

		public void setDataFieldsMaxLength(byte dataFieldsMaxLength[])
		{
			this.dataFieldsMaxLength = dataFieldsMaxLength;
		}

		/**
		 * Return Event counter value.
		 * @return Event counter value.
		 */
		public long getEventCounter()
		{
			return eventCounter;
		}

		public void setEventCounter(long eventCounter)
		{
			this.eventCounter = eventCounter;
		}

		/**
		 * Returns the application index.
		 * @return application index.
		 */
		public byte getIndex()
		{
			return index;
		}

		public void setIndex(byte index)
		{
			this.index = index;
		}

		/**
		 * Return the application name.
		 * @return application name.
		 */
		public String getName()
		{
			return name;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		/**
		 * Returns true if the last activation on this application is a DPPlus activation.
		 * @return true if DPPlus activation, false otherwise.
		 */
		public boolean isDpPlus()
		{
			return dpPlus;
		}

		public void setDpPlus(boolean dpPlus)
		{
			this.dpPlus = dpPlus;
		}

		/**
		 * Returns the last time used.
		 * @return the last time this application has been used in UTC format.
		 */
		public long getLastTimeUsed()
		{
			return lastTimeUsed;
		}

		public void setLastTimeUsed(long lastTimeUsed)
		{
			this.lastTimeUsed = lastTimeUsed;
		}

		/**
		 * Returns true if the application is time based.
		 * @return true if the application is time based, false otherwise.
		 */
		public boolean isTimeBased()
		{
			return timeBased;
		}

		public void setTimeBased(boolean timeBased)
		{
			this.timeBased = timeBased;
		}

		/**
		 * Returns true if the application is event based.
		 * @return true if the application is event based, false otherwise.
		 */
		public boolean isEventBased()
		{
			return eventBased;
		}

		public void setEventBased(boolean eventBased)
		{
			this.eventBased = eventBased;
		}

		/**
		 * Returns the output type for this application.
		 * @return Output type.
		 */
		public byte getOutputType()
		{
			return outputType;
		}

		public void setOutputType(byte outputType)
		{
			this.outputType = outputType;
		}

		/**
		 * Returns the codeword for this application.
		 * @return Application code word.
		 */
		public byte[] getCodeword()
		{
			return codeword;
		}

		public void setCodeword(byte[] codeword)
		{
			this.codeword = codeword;
		}

		/**
		 * Returns the time step for this applications.
		 * @return application time step.
		 */
		public int getTimeStep()
		{
			return timeStep;
		}

		public void setTimeStep(int timeStep)
		{
			this.timeStep = timeStep;
		}

		public String getAuthenticationMode()
		{
			return authenticationMode;
		}

		public void setAuthenticationMode(String authenticationMode)
		{
			this.authenticationMode = authenticationMode;
		}

		public boolean isScoreCapable()
		{
			return scoreCapable;
		}

		public void setScoreCapable(boolean scoreCapable)
		{
			this.scoreCapable = scoreCapable;
		}

	}
}
