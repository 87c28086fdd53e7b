/*
 * Talks to each module's forum over HTTP and keeps the per-module state that the screens read.
 * Every public call first resolves the module to its Forum through getForum, which creates and
 * caches the Forum on first use. It then goes through call, which posts form-encoded parameters
 * with the forum's bearer token and parses the JSON answer, while require turns a refused answer
 * into an IOException. Topic lists are fetched by page and parsed into Topic objects.
 * Subscribed-topic pages and subscribed forums are cached per module and dropped on sign-in and on
 * subscription changes. The token signIn and isSignedIn act on the forum chosen by initialize, so
 * initialize must run first.
 */
package app.service;

import com.appyet.context.ApplicationContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.data.forum.Forum;
import app.data.forum.ForumTopic;
import app.data.forum.Topic;

/**
 * The forum client. Each call is one POST to the module's forum address, {address}/api/{call},
 * answered in JSON; a call the server refuses ("success": false) throws an IOException with the
 * server's message, except where a result object carries it.
 */
public class ForumService {
    /**
     * Lets the caller show the server's refusal instead of catching an exception; data is null
     * unless isSuccess is true.
     */
    public static class TopicListResult {
        public List<Topic> data;
        public boolean isSuccess;
        public String message;
    }

    public static class SubscribeResult {
        public boolean isSuccess;
        public String message;
    }

    private final ApplicationContext appContext;
    /**
     * Keeps one Forum per module id. getForum fills the map lazily and nothing removes entries, so
     * a module's tokens, config and tree last as long as this service.
     */
    private final Map<Long, Forum> forums = new HashMap<>();
    /**
     * Caches subscribed-topic pages by module id, then by page number, then as that page's topics.
     */
    private final Map<Long, Map<Integer, List<Topic>>> subscribedTopics = new HashMap<>();
    /**
     * A missing key means the list is not computed yet, while an empty list means no forums are
     * subscribed.
     */
    private final Map<Long, List<ForumTopic>> subscribedForums = new HashMap<>();
    /** The forum of the module opened last: the session that signIn and isSignedIn speak of. */
    private Forum current;

    public ForumService(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /**
     * Synchronized so that two threads asking for the same module share one Forum instead of each
     * creating and storing its own.
     */
    public synchronized Forum getForum(long moduleId) {
        Forum forum = forums.get(moduleId);
        if (forum == null) {
            forum = new Forum(appContext.moduleManager.getModule(moduleId).getForumUrl());
            forums.put(moduleId, forum);
        }
        return forum;
    }

    /**
     * Only selects a cached Forum; it makes no network call.
     */
    public void initialize(long moduleId) {
        current = getForum(moduleId);
    }

    public boolean isSignedIn() {
        // Also false before initialize has run.
        return current != null && current.isSignedIn();
    }

    /** Resumes a stored session; without tokens, or when the server refuses them, it stays a guest's. */
    public boolean signIn(String accessToken, String refreshToken) throws IOException, JSONException {
        // With no token at all the server is never asked, and the method returns false whatever
        // the current session holds.
        if (accessToken == null && refreshToken == null) {
            return false;
        }
        // call drops null tokens from the request body; the forum's existing access token, if any,
        // also goes out as the Authorization header.
        JSONObject answer = call(current, "token", "accessToken", accessToken, "refreshToken", refreshToken);
        // A refusal is not thrown here: the session simply stays as it was.
        if (answer.optBoolean("success")) {
            current.accessToken = answer.getString("accessToken");
            // Only accessToken is read from the answer, so the refresh token that was passed in is
            // kept.
            current.refreshToken = refreshToken;
        }
        // This is also true after a refusal if an earlier sign-in had already set a token.
        return current.isSignedIn();
    }

    /** Signs in with a name and password; the forum then holds the tokens the server issued. */
    public void signIn(long moduleId, String userName, String password) throws IOException, JSONException {
        Forum forum = getForum(moduleId);
        // Any refusal, such as a wrong password, throws with the server's message before the forum
        // is changed.
        JSONObject answer = require(call(forum, "login", "userName", userName, "password", password));
        forum.accessToken = answer.getString("accessToken");
        forum.refreshToken = answer.getString("refreshToken");
        // The old user info belongs to the previous session and is cleared so that loadUserInfo
        // fetches the new user's.
        forum.userInfo = null;
        // Subscriptions depend on the user, so both subscription caches are dropped.
        clearSubscribedTopics(moduleId);
    }

    public void loadConfig(long moduleId) throws IOException, JSONException {
        Forum forum = getForum(moduleId);
        // Replaces the whole config object whose flags Forum's switch methods read.
        forum.config = require(call(forum, "config"));
    }

    /** The session's user; a token the server no longer knows ends the session. */
    public void loadUserInfo(long moduleId) throws IOException, JSONException {
        Forum forum = getForum(moduleId);
        forum.userInfo = require(call(forum, "user"));
        // The server answered but reports no signed-in user. Clearing the access token makes
        // isSignedIn false and stops the Authorization header, while the refresh token is kept.
        if (!forum.userInfo.optBoolean("signedIn")) {
            forum.accessToken = null;
        }
    }

    public void loadForums(long moduleId) throws IOException, JSONException {
        Forum forum = getForum(moduleId);
        // Replaces the whole tree, keeping the server's order.
        forum.items = parseForums(require(call(forum, "forums")).getJSONArray("forums"));
    }

    /**
     * Does a linear search of the cached tree and returns null when the tree is not loaded or has
     * no such id; the cache is never fetched here.
     */
    public ForumTopic getForumTopic(long moduleId, String forumId) {
        List<ForumTopic> items = getForum(moduleId).items;
        if (items != null) {
            for (ForumTopic item : items) {
                if (item.id.equals(forumId)) {
                    return item;
                }
            }
        }
        return null;
    }

    public void clearForums(long moduleId) {
        // After this, getForumTopic finds nothing, and loadSubscribedForums refetches the tree
        // only if its own cache is empty too.
        getForum(moduleId).items = null;
    }

    /** Drops every topic list kept for the module. */
    public synchronized void clearTopics(long moduleId) {
        // Only subscribed-topic pages are cached, so only they are removed; the subscribed forums
        // stay.
        subscribedTopics.remove(moduleId);
    }

    public synchronized void clearSubscribedTopics(long moduleId) {
        subscribedTopics.remove(moduleId);
        subscribedForums.remove(moduleId);
    }

    /** kind: "TOP" for stickies, "ANN" for announcements, "" for the other topics. */
    public List<Topic> getTopics(long moduleId, String forumId, int page, int pageSize, String kind) throws IOException, JSONException {
        // A null forumId or kind is left out of the request body.
        return topicPage(moduleId, "topics", page, pageSize, "forumId", forumId, "kind", kind);
    }

    public List<Topic> getSubscribedTopics(long moduleId, int page, int pageSize) throws IOException, JSONException {
        // Answers from the cache under the lock; a cached page is returned however old it is,
        // until a clear call drops the module's pages.
        synchronized (this) {
            Map<Integer, List<Topic>> pages = subscribedTopics.get(moduleId);
            if (pages != null && pages.containsKey(page)) {
                return pages.get(page);
            }
        }
        // Fetched outside the lock so that other callers are not blocked during the network call.
        // Two callers missing the same page may both fetch it, and the one stored later replaces
        // the other.
        List<Topic> topics = topicPage(moduleId, "subscribed_topics", page, pageSize);
        synchronized (this) {
            Map<Integer, List<Topic>> pages = subscribedTopics.get(moduleId);
            // The module's page map is created when its first page is stored.
            if (pages == null) {
                pages = new HashMap<>();
                subscribedTopics.put(moduleId, pages);
            }
            pages.put(page, topics);
        }
        return topics;
    }

    /** The user's subscribed forums, taken from the forum tree, which is loaded if not cached. */
    public void loadSubscribedForums(long moduleId) throws IOException, JSONException {
        // Once the list is computed nothing is fetched again, even if the tree has been cleared
        // since.
        if (getSubscribedForums(moduleId) == null) {
            // The tree is fetched only if it is missing, so the subscription flags come from
            // whenever the cached tree was loaded.
            if (getForum(moduleId).items == null) {
                loadForums(moduleId);
            }
            // Built outside the lock from the tree's isSubscribed flags; no separate subscription
            // call is made.
            List<ForumTopic> list = new ArrayList<>();
            for (ForumTopic item : getForum(moduleId).items) {
                if (item.isSubscribed) {
                    list.add(item);
                }
            }
            synchronized (this) {
                // An empty list is stored too, so a user with no subscribed forums does not cause
                // the scan to run again.
                subscribedForums.put(moduleId, list);
            }
        }
    }

    /**
     * Returns null until loadSubscribedForums has run for the module.
     */
    public synchronized List<ForumTopic> getSubscribedForums(long moduleId) {
        return subscribedForums.get(moduleId);
    }

    /** Topics the user started or replied to; without a name or id, the signed-in user's. */
    public List<Topic> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws IOException, JSONException {
        // A null userName or userId is left out of the request body rather than sent empty.
        return topicPage(moduleId, "participated", page, pageSize, "userName", userName, "userId", userId);
    }

    public List<Topic> getUnreadTopics(long moduleId, int page, int pageSize) throws IOException, JSONException {
        return topicPage(moduleId, "unread", page, pageSize);
    }

    public List<Topic> getLatestTopics(long moduleId, int page, int pageSize) throws IOException, JSONException {
        return topicPage(moduleId, "latest", page, pageSize);
    }

    public List<Topic> searchTopics(long moduleId, int page, int pageSize, String query) throws IOException, JSONException {
        return topicPage(moduleId, "search", page, pageSize, "query", query);
    }

    public TopicListResult getTopicsStartedBy(long moduleId, String userName, String userId) throws IOException, JSONException {
        // Unlike the paged lists, this sends no start or end and does not throw on a refusal; the
        // refusal comes back in the result.
        return topicListResult(call(getForum(moduleId), "started_by", "userName", userName, "userId", userId));
    }

    public TopicListResult getTopicsRepliedBy(long moduleId, String userName, String userId) throws IOException, JSONException {
        return topicListResult(call(getForum(moduleId), "replied_by", "userName", userName, "userId", userId));
    }

    public SubscribeResult subscribeTopic(long moduleId, String topicId) throws IOException, JSONException {
        return subscription(moduleId, "subscribe", topicId);
    }

    public SubscribeResult unsubscribeTopic(long moduleId, String topicId) throws IOException, JSONException {
        return subscription(moduleId, "unsubscribe", topicId);
    }

    /** Posts a new topic as the signed-in user and returns its id. */
    public String newTopic(long moduleId, String forumId, String subject, String text) throws IOException, JSONException {
        // Throws with the server's message on a refusal; an accepted answer without topicId throws
        // JSONException.
        return require(call(getForum(moduleId), "new_topic", "forumId", forumId, "subject", subject, "text", text)).getString("topicId");
    }

    /** The topic's web page on the forum. */
    public static String getTopicUrl(Forum forum, String topicId, String title, String forumId, boolean isAnnouncement) {
        // Only forumId and topicId shape the address, and neither is URL-encoded; for example,
        // forum 3 and topic 57 give the forum's url followed by /viewtopic?f=3&t=57.
        return forum.url + "/viewtopic?f=" + forumId + "&t=" + topicId;
    }

    private SubscribeResult subscription(long moduleId, String call, String topicId) throws IOException, JSONException {
        // The answer skips require, so a refusal comes back as isSuccess false instead of an
        // exception.
        JSONObject answer = call(getForum(moduleId), call, "topicId", topicId);
        // The caches are cleared even after a refusal, which costs at most one refetch.
        clearSubscribedTopics(moduleId);
        SubscribeResult result = new SubscribeResult();
        result.isSuccess = answer.optBoolean("success");
        // The null fallback keeps message null when the server sent none.
        result.message = answer.optString("message", null);
        return result;
    }

    private static TopicListResult topicListResult(JSONObject answer) throws JSONException {
        TopicListResult result = new TopicListResult();
        result.isSuccess = answer.optBoolean("success");
        result.message = answer.optString("message", null);
        // data stays null on a refusal, so callers must check isSuccess before reading it.
        if (result.isSuccess) {
            result.data = parseTopics(answer.getJSONArray("topics"));
        }
        return result;
    }

    /** Page 0 asks for topics 0 to pageSize - 1, page 1 for the next pageSize, and so on. */
    private List<Topic> topicPage(long moduleId, String call, int page, int pageSize, String... params) throws IOException, JSONException {
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size and the
        // range pair still has to be appended.
        List<String> all = new ArrayList<>(Arrays.asList(params));
        // The range is inclusive: page 2 with pageSize 20 gives start 40 and end 59. page *
        // pageSize is int arithmetic and wraps past Integer.MAX_VALUE.
        all.addAll(Arrays.asList("start", String.valueOf(page * pageSize), "end", String.valueOf((page + 1) * pageSize - 1)));
        JSONObject answer = require(call(getForum(moduleId), call, all.toArray(new String[0])));
        return parseTopics(answer.getJSONArray("topics"));
    }

    private static JSONObject require(JSONObject answer) throws IOException {
        if (!answer.optBoolean("success")) {
            // A missing success key also counts as a refusal; without a message, a generic text is
            // used.
            throw new IOException(answer.optString("message", "The forum refused the request"));
        }
        return answer;
    }

    /** params are name, value pairs; a null value is left out. */
    private static JSONObject call(Forum forum, String call, String... params) throws IOException, JSONException {
        StringBuilder body = new StringBuilder();
        // Walks the name and value pairs: a trailing name with no value is ignored, and a pair
        // with a null value is skipped.
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] != null) {
                // Names and values are both URL-encoded; for example, userName "a b" and password
                // "x&y" give userName=a+b&password=x%26y.
                body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(params[i], "UTF-8"))
                        .append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
        }
        // The call name is appended to forum.url without encoding.
        HttpURLConnection connection = (HttpURLConnection) new URL(forum.url + "/api/" + call).openConnection();
        try {
            // Allows ten seconds each to connect and to read, and a timeout surfaces as an
            // IOException.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Guests send no Authorization header.
            if (forum.accessToken != null) {
                connection.setRequestProperty("Authorization", "Bearer " + forum.accessToken);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200, including other 2xx codes, fails the call, and the body
            // is not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("The forum answered HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // The loop stops when read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // The whole body is decoded as UTF-8, and an answer that is not a JSON object throws
            // JSONException.
            return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            // Runs on every path, including after an exception.
            connection.disconnect();
        }
    }

    private static List<ForumTopic> parseForums(JSONArray array) throws JSONException {
        List<ForumTopic> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            ForumTopic forum = new ForumTopic();
            // id, parentId and name are required: one missing entry throws JSONException and fails
            // the whole list. The other fields fall back to null or false.
            forum.id = o.getString("id");
            forum.parentId = o.getString("parentId");
            forum.name = o.getString("name");
            forum.url = o.optString("url", null);
            forum.isCategory = o.optBoolean("category");
            forum.accessible = o.optBoolean("accessible");
            forum.hasNewPost = o.optBoolean("hasNewPost");
            forum.isSubscribed = o.optBoolean("subscribed");
            list.add(forum);
        }
        return list;
    }

    private static List<Topic> parseTopics(JSONArray array) throws JSONException {
        List<Topic> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Topic topic = new Topic();
            // id, forumId and title are required; the other fields fall back to null, false or 0.
            topic.topicId = o.getString("id");
            topic.forumId = o.getString("forumId");
            topic.title = o.getString("title");
            topic.isSticky = o.optBoolean("sticky");
            topic.isAnnouncement = o.optBoolean("announcement");
            topic.isClosed = o.optBoolean("closed");
            topic.isDeleted = o.optBoolean("deleted");
            topic.isSubscribed = o.optBoolean("subscribed");
            topic.hasNewPost = o.optBoolean("hasNewPost");
            topic.replyCount = o.optInt("replyCount");
            topic.viewCount = o.optInt("viewCount");
            topic.likeCount = o.optInt("likeCount");
            topic.authorUserName = o.optString("authorUserName", null);
            topic.authorDisplayName = o.optString("authorDisplayName", null);
            topic.authorId = o.optString("authorId", null);
            // The value is read as epoch milliseconds, and an absent key leaves the date null.
            topic.postDate = o.has("postDate") ? new Date(o.getLong("postDate")) : null;
            topic.lastReplyDate = o.has("lastReplyDate") ? new Date(o.getLong("lastReplyDate")) : null;
            topic.shortContent = o.optString("shortContent", null);
            topic.avatarUrl = o.optString("avatarUrl", null);
            list.add(topic);
        }
        return list;
    }
}
