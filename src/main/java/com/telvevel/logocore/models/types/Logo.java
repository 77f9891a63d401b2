/*
 * Holds one logo's content as given to its constructor and derives from it the option list, the
 * CDN image URLs and the image credits, which are parsed lazily and cached. Solved state comes
 * from Game.answers, while answered and the clues are set by callers. Ratings the player gave are
 * kept in AppPreferences as a comma-separated id list.
 */
package com.telvevel.logocore.models.types;

import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.utils.AppPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A logo to guess: its pack and category, the answer (name), images on the CDN, optional question,
 * wiki text, link, rating and image credits.
 */
public class Logo implements Serializable {

    /** Who made an image and under what licence. */
    public static class ImageCredit implements Serializable {
        private final String author;
        private final String license;
        private final String url;

        public ImageCredit(String author, String license, String url) {
            this.author = author;
            this.license = license;
            this.url = url;
        }

        /** HTML; the image's source link is given only once the logo is solved. */
        public String getAttributionText(boolean solved) {
            // E.g. author A with licence CC BY gives "Image: A (CC BY)"; an empty licence drops
            // the brackets.
            String text = "Image: " + author + (license.isEmpty() ? "" : " (" + license + ")");
            // A solved logo with a URL gets a line break and a link whose text is the URL itself.
            if (solved && !url.isEmpty()) text += "<br/><a href=\"" + url + "\">" + url + "</a>";
            return text;
        }
    }

    private int lid;
    private int pid;
    private int cid;
    private int order;
    private String name;
    private String image;
    private String answerImage;
    private String question;
    private String wiki;
    private String link;
    private int rating;
    private String imageCreditsJson;
    private String options;
    /**
     * Transient, so Java serialization skips it and it is parsed again on first use.
     */
    private transient List<ImageCredit> imageCredits;
    private boolean answered;

    public Logo(int lid, int pid, int cid, int order, String name, String image, String answerImage,
                String question, String wiki, String link, int rating, String imageCreditsJson, String options) {
        this.lid = lid;
        this.pid = pid;
        this.cid = cid;
        this.order = order;
        this.name = name;
        this.image = image;
        this.answerImage = answerImage;
        this.question = question;
        this.wiki = wiki;
        this.link = link;
        this.rating = rating;
        this.imageCreditsJson = imageCreditsJson;
        this.options = options;
    }

    public int getLid() {
        return lid;
    }

    public int getPid() {
        return pid;
    }

    public int getCid() {
        return cid;
    }

    public int getOrder() {
        return order;
    }

    /** The answer. */
    public String getName() {
        return name;
    }

    public String getQuestion() {
        return question;
    }

    /** Clue texts shown by the clue buttons; null while the content has none for this logo. */
    private String clue1, clue2;

    public String getClue1() {
        return clue1;
    }

    public String getClue2() {
        return clue2;
    }

    public void setClues(String clue1, String clue2) {
        this.clue1 = clue1;
        this.clue2 = clue2;
    }

    public String getWiki() {
        return wiki;
    }

    public boolean hasWiki() {
        return wiki != null && !wiki.isEmpty();
    }

    public String getLink() {
        return link;
    }

    public boolean hasLink() {
        return link != null && !link.isEmpty();
    }

    public int getRating() {
        return rating;
    }

    /** Wrong answers offered beside the right one in multiple choice mode. */
    public ArrayList<String> getOptions() {
        ArrayList<String> list = new ArrayList<>();
        if (options == null || options.isEmpty()) return list;
        // Options are separated by '|'; pieces are trimmed and blank ones dropped, e.g. "A| B||C "
        // gives A, B, C.
        for (String o : options.split("\\|")) if (!o.trim().isEmpty()) list.add(o.trim());
        return list;
    }

    public boolean hasImage() {
        return image != null && !image.isEmpty();
    }

    /** The question image (the logo with its name hidden). */
    public String getImageUrl() {
        // Uses the configured size folder and appends the image name even when it is empty, so
        // hasImage tells whether the URL points at a real image.
        return Config.cdn_url + "logos/" + Config.logo_image_size_name + "/" + image;
    }

    /** The image shown once solved; the question image when there is no separate one. */
    public String getAnswerImageUrl() {
        return hasDifferentAnswerImageUrl()
                ? Config.cdn_url + "logos/" + Config.logo_image_size_name + "/" + answerImage
                : getImageUrl();
    }

    public boolean hasDifferentAnswerImageUrl() {
        // An answer image equal to the question image counts as none.
        return answerImage != null && !answerImage.isEmpty() && !answerImage.equals(image);
    }

    public String getFeedImageUrl() {
        // Always uses the large size folder, regardless of Config.logo_image_size_name.
        return Config.cdn_url + "logos/large/" + (hasDifferentAnswerImageUrl() ? answerImage : image);
    }

    /** Parses the credits JSON ([{"author","license","url"}...]). */
    public void updateImageCredits() {
        // The list is replaced first, so missing JSON leaves it empty and malformed JSON keeps the
        // entries parsed before the error.
        imageCredits = new ArrayList<>();
        if (imageCreditsJson == null || imageCreditsJson.isEmpty()) return;
        try {
            JSONArray array = new JSONArray(imageCreditsJson);
            for (int i = 0; i < array.length(); i++) {
                JSONObject c = array.getJSONObject(i);
                // optString gives an empty string for a missing key, which getAttributionText
                // relies on to skip empty parts.
                imageCredits.add(new ImageCredit(c.optString("author"), c.optString("license"), c.optString("url")));
            }
        } catch (JSONException ignored) {
        }
    }

    public List<ImageCredit> getImageCredits() {
        // Parsed once per object and then cached; calling updateImageCredits parses again.
        if (imageCredits == null) updateImageCredits();
        return imageCredits;
    }

    public boolean hasImageCredits() {
        return !getImageCredits().isEmpty();
    }

    public ImageCredit getImageCredit() {
        // Only the first credit is returned; the result is null when there are none.
        return getImageCredits().isEmpty() ? null : getImageCredits().get(0);
    }

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    /** Solved in keyboard mode (a stored answer). */
    public boolean isSolved() {
        // Keyboard solved state lives in Game.answers, keyed by id, and is separate from the
        // answered flag on this object.
        return Game.answers.isLogoSolved(lid);
    }

    /**
     * Notes that the player rated this logo. False if it was rated before or the note was not
     * stored.
     */
    public boolean addLikedAndDislikedLogo() {
        String rated = AppPreferences.getLikedAndDislikedLogos();
        // Ids must match exactly, so lid 1 does not match a stored 17.
        for (String id : rated.split(",")) if (id.equals(String.valueOf(lid))) return false;
        // E.g. stored "3,17" with lid 5 becomes "3,17,5", and an empty store becomes "5"; the
        // result is what the preferences call reports.
        return AppPreferences.setLikedAndDislikedLogos(rated.isEmpty() ? "" + lid : rated + "," + lid);
    }
}
