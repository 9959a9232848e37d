/*
 * Stores a search term with a score string in local storage and ranks terms by that score.
 * addOrUpdateHistoryItem keeps one stored row per search text by reusing the stored entry when the
 * lookup finds one. save chooses insert or update from _id.
 */
package com.synomex.model;

import android.content.Context;
import android.text.TextUtils;

import com.synomex.dao.SearchHistoryDAO;
import com.synomex.utils.LogUtility;

import java.io.Serializable;

public class SearchHistory implements Comparable<SearchHistory>, Serializable
{
	/**
	 * Stays -1 until the first save stores the id that the insert returns.
	 */
	long _id = -1;
	String searchText;
	String searchKeyScore;

	public long get_id()
	{
		return _id;
	}

	public void set_id(long _id)
	{
		this._id = _id;
	}

	public String getSearchText()
	{
		return searchText;
	}

	public void setSearchText(String searchText)
	{
		this.searchText = searchText;
	}

	public String getSearchKeyScore()
	{
		return searchKeyScore;
	}

	public void setSearchKeyScore(String searchKeyScore)
	{
		this.searchKeyScore = searchKeyScore;
	}

	public void save(Context context)
	{
		try
		{
			SearchHistoryDAO dao = new SearchHistoryDAO(context, this);
			if (dao != null)
			{
				if (this._id == -1)
				{
					_id = dao.save();
				}
				else
				{
					dao.update();
				}
			}
		}
		catch (Exception e)
		{
			LogUtility.printErrorMessage(UserFieldTag.class.getSimpleName(), e);
		}
	}

	/**
	 * Only searchText and searchKeyScore are copied across; this object's own _id is ignored. When
	 * the lookup returns null, a fresh object with _id -1 is saved, which inserts. Otherwise the
	 * returned object takes the new score and goes through the same insert-or-update rule.
	 */
	public void addOrUpdateHistoryItem(Context context)
	{
		SearchHistoryDAO searchDAO = new SearchHistoryDAO(context);
		SearchHistory searchHistoryModel = searchDAO.getStoredSearchkey(context, searchText);

		if (searchHistoryModel == null)
		{
			searchHistoryModel = new SearchHistory();
		}
		searchHistoryModel.setSearchText(searchText);
		searchHistoryModel.setSearchKeyScore(searchKeyScore);
		searchHistoryModel.save(context);
	}

	/**
	 * Scores compare as text, so "9" sorts before "10". Items with an empty score sort after those
	 * with a score, and two empty scores compare as equal.
	 */
	@Override
	public int compareTo(SearchHistory another)
	{
		// Descending order by score string
		if (!TextUtils.isEmpty(searchKeyScore) && !TextUtils.isEmpty(another.searchKeyScore))
			return another.searchKeyScore.compareTo(searchKeyScore);
		else if (TextUtils.isEmpty(searchKeyScore))
			return TextUtils.isEmpty(another.searchKeyScore) ? 0 : 1;
		else
			return -1;
	}
}
