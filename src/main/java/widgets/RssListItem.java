/*
 * Holds one news entry and is Serializable so a list of entries can travel in an Intent extra. The
 * publication date is kept only as two display strings made when setPubDate is called, in the
 * device language and hour format current at that moment. Description is never null.
 */
package widgets;

import java.io.Serializable;
import java.util.Date;

public class RssListItem implements Serializable {

    private String title;
    private String link;
    /**
     * Defaults to "" and the setter maps null to "", so getShortDescription never sees null.
     */
    private String description = "";
    private String contentEncoded;
    private String image;
    private String video;
    /**
     * Both stay "" until setPubDate runs, for example when a feed date fails to parse.
     */
    private String cdate = "";
    private String ctime = "";

    public RssListItem() {
    }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description == null ? "" : description; }

    public String getShortDescription() {
        // Drops everything from < to the next >, so "<p>Hi <b>there</b></p>" becomes "Hi there";
        // entities such as &amp; are left untouched.
        return description.replaceAll("<[^>]*>", "").trim();
    }

    public String getContentEncoded() { return contentEncoded; }
    public void setContentEncoded(String contentEncoded) { this.contentEncoded = contentEncoded; }

    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }

    public String getVideo() { return video; }
    public void setVideo(String video) { this.video = video; }

    public String getCdate() { return cdate; }
    public String getCtime() { return ctime; }

    /**
     * The strings are fixed here, so a later change of device language or hour format does not
     * reach items already built; a null date makes the formatter throw.
     */
    public void setPubDate(Date date) {
        cdate = DateTimeFormat.parseDate(date, false);
        ctime = DateTimeFormat.parseTime(date);
    }
}
