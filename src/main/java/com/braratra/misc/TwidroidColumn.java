/*
 * Named column with one of three tweet-list kinds; toString gives, for example, "Home  type:
 * TWEETS".
 */
package com.braratra.misc;

public class TwidroidColumn {

	public static enum ColumnTypes {
		TWEETS, TWEETS_WITH_LINKS, TWEETS_WITHOUT_LINKS
	}

	public String name;
	public ColumnTypes type;
	
	public TwidroidColumn(String name, ColumnTypes type, int account_id) {
		this.name = name;
		this.type = type;
	}

	@Override
	public String toString() {
		return this.name + "  type: " + this.type;
	}
}
