package com.tendcloud.tenddata;

/**
 * A player's account as the game events copy it. Gender and account type are never null, because
 * the events call index() on them.
 */
public class TDGAAccount
{
	public static enum Gender
	{
		UNKNOWN(0), MALE(1), FEMALE(2);

		private final int index;

		private Gender(int index)
		{
			this.index = index;
		}

		public int index()
		{
			return this.index;
		}
	}

	public static enum AccountType
	{
		ANONYMOUS(0), REGISTERED(1);

		private final int index;

		private AccountType(int index)
		{
			this.index = index;
		}

		public int index()
		{
			return this.index;
		}
	}

	private String accountId;
	private String accountName;
	private int level;
	private int age;
	private Gender gender;
	private AccountType accountType;
	private String gameServer;

	/**
	 * A null gender or account type becomes UNKNOWN or ANONYMOUS.
	 */
	public TDGAAccount(String accountId, String accountName, int level, int age, Gender gender,
	                   AccountType accountType, String gameServer)
	{
		this.accountId = accountId;
		this.accountName = accountName;
		this.level = level;
		this.age = age;
		this.gender = (gender != null) ? gender : Gender.UNKNOWN;
		this.accountType = (accountType != null) ? accountType : AccountType.ANONYMOUS;
		this.gameServer = gameServer;
	}

	public String getAccountId()
	{
		return this.accountId;
	}

	public String getAccountName()
	{
		return this.accountName;
	}

	public int getLevel()
	{
		return this.level;
	}

	public int getAge()
	{
		return this.age;
	}

	public Gender getGender()
	{
		return this.gender;
	}

	public AccountType getAccountType()
	{
		return this.accountType;
	}

	public String getGameServer()
	{
		return this.gameServer;
	}
}
