/*
 * Keeps per-article emoji reactions in memory, along with a local log of the current user's
 * toggles. The in-memory map holds, for each article id, a JSON object from emoji name to an array
 * of user ids stored as strings. toggleEmoji flips the user's entry in that map, posts the change
 * to the server and appends it to the "EmojiOps" log in the "data" prefs. applyEmojisForArticles
 * replays the logged operations for the given articles onto the map, for instance after
 * cacheArticleEmojis has replaced an entry. getEmojiCounts turns one entry into name and count
 * pairs.
 */
package com.obmetra.news.tech.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.obmetra.news.tech.HomeActivity;
import com.obmetra.news.tech.elements.model.ArticleAction;
import com.obmetra.news.tech.elements.model.EmojiItem;
import com.obmetra.news.tech.http.HttpTasksExecutor;
import com.obmetra.news.tech.http.JSONResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmojiStore {

	/**
	 * Shared by all calls. An article has no entry until it is cached, toggled or replayed.
	 */
	private static Map<Long, JSONObject> emojiCache = new ConcurrentHashMap<>();

	public static void cacheArticleEmojis(JSONObject emojiData, long article_id, Context context) {
		// Replaces the whole entry, so earlier local changes are gone until the log is replayed.
		emojiCache.put(article_id, emojiData);
	}

	public static List<ArticleAction> readEmojiOperations(List<Long> articleIds, Context context) {

		List<ArticleAction> emojiOps = new ArrayList<>();
		try {
			SharedPreferences prefs = context.getSharedPreferences("data", Context.MODE_PRIVATE);
			String existingOps = prefs.getString("EmojiOps", null);

			// A missing or empty log yields an empty list. A parse error partway through returns
			// only the operations collected before it.
			if (!TextUtils.isEmpty(existingOps)) {
				JSONArray opsArr = new JSONArray(existingOps);
				for (int i = 0; i < opsArr.length(); i++) {
					JSONObject obj = opsArr.getJSONObject(i);
					ArticleAction articleAction = new ArticleAction(obj);
					if (articleIds.contains(articleAction.articleId)) {
						emojiOps.add(articleAction);
					}
				}
			}

		} catch (Exception e) {
			ErrorReporter.reportException(new Exception("updateEmojiOps Exception", e), context);
			e.printStackTrace();
		}

		return emojiOps;
	}

	private static void applyEmojiOperations(List<ArticleAction> emojiOps, Context context) {

		for (ArticleAction op : emojiOps) {
			try {
				// Missing entries are created empty, so an operation for an uncached article still
				// lands in the map.
				JSONObject objToChange = emojiCache.get(op.articleId);
				if (objToChange == null) {
					objToChange = new JSONObject();
					emojiCache.put(op.articleId, objToChange);
				}
				if (op.isAdd) {
					// Adding is idempotent: a user id already in the array is not added a second
					// time.
					if (objToChange.has(op.name)) {
						JSONArray array = objToChange.getJSONArray(op.name);
						List<String> array_items = AppUtils.toStringList(array);
						if (!array_items.contains(String.valueOf(op.userId))) {
							array.put(String.valueOf(op.userId));
						}
					} else {
						JSONArray usersList = new JSONArray();
						usersList.put(String.valueOf(op.userId));
						objToChange.put(op.name, usersList);
					}
				} else {
					if (objToChange.has(op.name)) {
						JSONArray array = objToChange.getJSONArray(op.name);
						if (array != null) {
							List<String> array_items = AppUtils.toStringList(array);
							if (array_items.contains(String.valueOf(op.userId))) {
								// Removal rebuilds the array from the string list. List.remove
								// drops only the first match, so ["5","7","7"] minus 7 gives
								// ["5","7"].
								array_items.remove(String.valueOf(op.userId));
							}
							objToChange.put(op.name, new JSONArray(array_items));
						}
					}
				}
			} catch (Exception e) {
				ErrorReporter.reportException(e, context);
				e.printStackTrace();
			}
		}
	}

	public static void applyEmojisForArticles(List<Long> articleIds, Context context) {

		try {
			List<ArticleAction> emojiOps = readEmojiOperations(articleIds, context);
			applyEmojiOperations(emojiOps, context);
		} catch (Exception e) {
			ErrorReporter.reportException(new Exception("addEmojis Exception", e), context);
			e.printStackTrace();
		}

	}

	/**
	 * Flips the current user's reaction, using HomeActivity.userId. For example, with the entry
	 * {"like":["5"]} and user 7, toggling "like" gives ["5","7"] and logs an add, and toggling
	 * again gives ["5"] and logs a removal. When disableUndo is set and the user has already
	 * reacted, nothing changes and nothing is sent.
	 */
	public static void toggleEmoji(final long articleId, final String emoji_name,
			boolean disableUndo, Context context) {
		try {
			if (emojiCache.get(articleId) == null) {
				emojiCache.put(articleId, new JSONObject());
			}

			JSONObject objToAdd = emojiCache.get(articleId);

			if (objToAdd.has(emoji_name)) {
				JSONArray usersList = objToAdd.getJSONArray(emoji_name);
				List<String> usersListStr = AppUtils.toStringList(usersList);

				if (usersListStr.contains(String.valueOf(HomeActivity.userId))) {
					if (disableUndo) {
						return;
					}

					usersListStr.remove(String.valueOf(HomeActivity.userId));
					usersList = new JSONArray(usersListStr);
					// Each toggle both posts to the server and appends to the log. The log is what
					// applyEmojiOperations replays later.
					ArticleAction emojiOp = new ArticleAction(false, articleId, HomeActivity.userId,
							emoji_name);
					postEmojiUpdate(emojiOp, context);
					saveEmojiOperation(emojiOp, context);
				} else {

					usersListStr.add(String.valueOf(HomeActivity.userId));
					usersList = new JSONArray(usersListStr);

					ArticleAction emojiOp = new ArticleAction(true, articleId, HomeActivity.userId,
							emoji_name);
					postEmojiUpdate(emojiOp, context);
					saveEmojiOperation(emojiOp, context);
				}

				// The rebuilt array replaces the old one in the cached object.
				objToAdd.put(emoji_name, usersList);
			} else {
				JSONArray usersList = new JSONArray();
				usersList.put(String.valueOf(HomeActivity.userId));
				objToAdd.put(emoji_name, usersList);
				ArticleAction emojiOp = new ArticleAction(true, articleId, HomeActivity.userId,
						emoji_name);
				postEmojiUpdate(emojiOp, context);
				saveEmojiOperation(emojiOp, context);
			}
		} catch (Exception e) {
			ErrorReporter.reportException(e, context);
			e.printStackTrace();
		}
	}

	private static void postEmojiUpdate(ArticleAction emojiOp, Context context) {
		try {
			JSONObject params = new JSONObject();
			params.put("user_id", emojiOp.userId);
			params.put("article_id", emojiOp.articleId);
			params.put("is_add", emojiOp.isAdd);
			params.put("emoji", emojiOp.name);

			// The request body carries user_id, article_id, is_add and emoji. The result is not
			// read here.
			HttpTasksExecutor.execute("/emojis/update/article", JSONResult.ResultType.STRING, context,
					HttpTasksExecutor.Method.POST, params);

		} catch (Exception e) {
			ErrorReporter.reportException(
					new Exception("Exception updating emoji data", e), context);
			e.printStackTrace();
		}
	}

	private static void saveEmojiOperation(ArticleAction emojiOp, Context context) {
		try {
			SharedPreferences prefs = context.getSharedPreferences("data", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();

			// The log only grows. Each call reads the whole array, appends one operation and
			// writes it back with a synchronous commit.
			String existingOps = prefs.getString("EmojiOps", new JSONArray()
					.toString());

			JSONArray opsArr = new JSONArray(existingOps);
			opsArr.put(emojiOp.toJson());

			editor.putString("EmojiOps", opsArr.toString());
			editor.commit();
		} catch (Exception e) {
			ErrorReporter.reportException(e, context);
			e.printStackTrace();
		}
	}

	public static List<EmojiItem> getEmojiCounts(long articleId, Context context) {

		List<EmojiItem> emojis = new ArrayList<EmojiItem>();

		try {
			if (emojiCache.containsKey(articleId)) {
				JSONObject emojisForArticle = emojiCache.get(articleId);
				Iterator<String> keys = emojisForArticle.keys();

				while (keys.hasNext()) {
					try {
						String key = keys.next();
						JSONArray usersList = emojisForArticle.getJSONArray(key);
						// Emojis whose user list is empty, as removals can leave them, are
						// skipped. A value that isn't an array is reported and skipped without
						// ending the loop.
						if (usersList.length() > 0) {
							emojis.add(new EmojiItem(key, usersList.length()));
						}
					} catch (Exception e) {
						ErrorReporter.reportException(new Exception("fetchEmojisForArticle Exception", e), context);
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			ErrorReporter.reportException(e, context);
			e.printStackTrace();
		}
		return emojis;
	}
}
