/*
 * Holds one chat message: its id, direction, time, body, read or delivery flag and the chat it
 * belongs to. It also keeps the file fields in step with a file link in the body. The body-taking
 * constructor and setBody both run readFileLink, which reads the first file link in the body and
 * copies its attributes into the file fields. toFileLink writes those fields back out as a link,
 * escaping double quotes. parseGroupChatMessagePacket and delayOrNow turn Smack stanzas into
 * messages, and equality and hashing rest on the id alone.
 */
package com.belribex.cti.data;

import androidx.annotation.Nullable;

import com.belribex.cti.App;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smackx.address.packet.MultipleAddresses;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jxmpp.util.XmppStringUtils;
import org.linphone.LinphoneUtils;

/**
 * One chat message, single or group. A file message carries its file in the body as a file link,
 * {@code <a class="module_chat_file_links_in_chat" title=".." href=".." size=".." type=".."
 * thumbnail="..">}, which the file fields below are read from and written to.
 */
public class Message {

    /**
     * The message store writes this enum's ordinal to its type column and reads it back through
     * values(), so the order of the constants is part of every stored row.
     */
    public enum Direction {
        INCOMING,
        OUTGOING
    }

    public static final String FILE_LINK_CLASS = "module_chat_file_links_in_chat";

    /**
     * Group 1 is the attribute text that follows the class attribute, and group 2 is the link
     * text. The class attribute must come first, right after "<a" and whitespace, or the link is
     * not found. DOTALL lets the link text span lines, and the lazy match stops at the first
     * closing tag.
     */
    private static final Pattern FILE_LINK_PATTERN =
            Pattern.compile("<a\\s+class=\"" + FILE_LINK_CLASS + "\"([^>]*)>(.*?)</a>", Pattern.DOTALL);
    /**
     * Matches name="value" pairs whose name is made of word characters. A value cannot hold a raw
     * double quote, which is why attr writes quotes as &quot;.
     */
    private static final Pattern ATTRIBUTE_PATTERN = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    protected String id;
    protected Direction direction;
    protected Date when;
    protected String body;
    /**
     * Outgoing: the recipient's delivery receipt has come. Incoming: the user has read it.
     */
    protected boolean received;
    /**
     * Only the id-and-flags constructor sets it; the body-taking constructor leaves it false.
     */
    protected boolean delivery;

    /**
     * Set for messages that came in a history answer.
     */
    private boolean history;
    private long colId;
    private String extension;
    private String fromColleagueJid;
    private String groupChatJid;

    /**
     * readFileLink only ever sets this to true, so a later body without a link leaves it as it
     * was; setFile is the other way to change it.
     */
    private boolean file;
    /**
     * Goes into the link only when toFileLink is asked for the save path, so it stays on this
     * device. Reading a link that has no savepath attribute keeps the value already held.
     */
    private String fileSavePath;
    private String url;
    private String thumbnail;
    private String size;
    private String fileNname;
    private String fileType;

    /**
     * Reads the body for a file link, so a stored or received file message comes back with its
     * file fields filled.
     */
    public Message(String id, Direction direction, Date when, String body, boolean received) {
        this.id = id;
        this.direction = direction;
        this.when = when;
        this.body = body;
        this.received = received;
        readFileLink();
    }

    /**
     * Direction, time and body stay null here, and no file link is read.
     */
    public Message(String id, boolean delivery, boolean received) {
        this.id = id;
        this.delivery = delivery;
        this.received = received;
    }

    public String getId() {
        return id;
    }

    public Direction getDir() {
        return direction;
    }

    public Date getWhen() {
        return when;
    }

    public void setWhen(Date when) {
        this.when = when;
    }

    public String getBody() {
        return body;
    }

    /**
     * A body holding a file link also fills the file fields.
     */
    public void setBody(String body) {
        this.body = body;
        readFileLink();
    }

    public boolean isReceived() {
        return received;
    }

    public void setReceived(boolean received) {
        this.received = received;
    }

    public boolean isDelivery() {
        return delivery;
    }

    public boolean isHistory() {
        return history;
    }

    public void setHistory(boolean history) {
        this.history = history;
    }

    /**
     * The colleague id of the chat partner: the sender of an incoming message, the recipient of an
     * outgoing single chat message.
     */
    public long getColId() {
        return colId;
    }

    public void setColId(long colId) {
        this.colId = colId;
    }

    public String getExctension() {
        return extension;
    }

    public void setExctension(String extension) {
        this.extension = extension;
    }

    /**
     * The sender's jid of a group chat message, when the room names it; null otherwise.
     */
    @Nullable
    public String getFromColleagueJid() {
        return fromColleagueJid;
    }

    public void setFromColleagueJid(String fromColleagueJid) {
        this.fromColleagueJid = fromColleagueJid;
    }

    public String getGroupChatJid() {
        return groupChatJid;
    }

    public void setGroupChatJid(String groupChatJid) {
        this.groupChatJid = groupChatJid;
    }

    /**
     * An empty room jid counts as a single chat, the same as null.
     */
    public boolean isGroupChatMessage() {
        return groupChatJid != null && !groupChatJid.isEmpty();
    }

    public boolean isFile() {
        return file;
    }

    public void setFile(boolean file) {
        this.file = file;
    }

    public String getFileSavePath() {
        return fileSavePath;
    }

    public void setFileSavePath(String fileSavePath) {
        this.fileSavePath = fileSavePath;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getFileNname() {
        return fileNname;
    }

    public void setFileNname(String fileNname) {
        this.fileNname = fileNname;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    /**
     * Checks only the MIME type's prefix: type image/png gives true, while audio/ogg gives false.
     * A message not marked as a file is never a picture, whatever its type.
     */
    public boolean isPicture() {
        return file && fileType != null && fileType.startsWith("image/");
    }

    public boolean isAudioFile() {
        return file && fileType != null && fileType.startsWith("audio/");
    }

    /**
     * The file link that is sent for a file message. With the save path it is the body kept on
     * this device.
     */
    public String toFileLink(boolean withSavePath) {
        // Attributes are written in a fixed order with the class first, which FILE_LINK_PATTERN
        // needs in order to find the link again. Null fields are written as empty values, so after
        // a round trip through readFileLink they come back as "" rather than null.
        StringBuilder sb = new StringBuilder();
        sb.append("<a class=\"").append(FILE_LINK_CLASS).append("\"")
                .append(" title=\"").append(attr(fileNname)).append("\"")
                .append(" href=\"").append(attr(url)).append("\"")
                .append(" size=\"").append(attr(size)).append("\"")
                .append(" type=\"").append(attr(fileType)).append("\"")
                .append(" thumbnail=\"").append(attr(thumbnail)).append("\"");
        if (withSavePath) {
            sb.append(" savepath=\"").append(attr(fileSavePath)).append("\"");
        }
        sb.append("></a>");
        return sb.toString();
    }

    /**
     * Null becomes "", and each double quote becomes &quot;, which fileLinkAttributes turns back.
     * Other characters such as < or & are left as they are.
     */
    private static String attr(String value) {
        return value == null ? "" : value.replace("\"", "&quot;");
    }

    /**
     * Returns null when the body is null, lacks the class name, or has no complete link. The
     * contains check keeps the regex off ordinary text. Only the first link is read, and a
     * repeated attribute keeps its last value. For example, title="a&quot;b" gives title → a"b.
     */
    private static Map<String, String> fileLinkAttributes(String body) {
        if (body == null || !body.contains(FILE_LINK_CLASS)) {
            return null;
        }
        Matcher link = FILE_LINK_PATTERN.matcher(body);
        if (!link.find()) {
            return null;
        }
        Map<String, String> attributes = new HashMap<>();
        Matcher attribute = ATTRIBUTE_PATTERN.matcher(link.group(1));
        while (attribute.find()) {
            attributes.put(attribute.group(1), attribute.group(2).replace("&quot;", "\""));
        }
        return attributes;
    }

    /**
     * Attributes missing from the link set their fields to null. savepath is the exception: it
     * overwrites the save path only when present, so reading a link that was sent without it keeps
     * the path already held.
     */
    private void readFileLink() {
        Map<String, String> attributes = fileLinkAttributes(body);
        if (attributes == null) {
            return;
        }
        file = true;
        fileNname = attributes.get("title");
        url = attributes.get("href");
        size = attributes.get("size");
        fileType = attributes.get("type");
        thumbnail = attributes.get("thumbnail");
        if (attributes.containsKey("savepath")) {
            fileSavePath = attributes.get("savepath");
        }
    }

    /**
     * A file link gives its file name; any other text is returned unchanged.
     */
    public static String moduleChatFileLinkToStr(String body) {
        // A file link with no title gives "" rather than null, and a null body gives null back.
        Map<String, String> attributes = fileLinkAttributes(body);
        if (attributes == null) {
            return body;
        }
        String title = attributes.get("title");
        return title != null ? title : "";
    }

    /**
     * Reads a group chat message stanza. The room sends it from room@service/nick; the sender's own
     * address, when given, is in its ofrom address.
     */
    public static Message parseGroupChatMessagePacket(org.jivesoftware.smack.packet.Message packet) {
        // The room's bare jid becomes the chat, while the resource of from is the nick the room
        // shows for the sender.
        String from = packet.getFrom();
        String roomJid = XmppStringUtils.parseBareJid(from);

        String fromColleagueJid = null;
        ExtensionElement addresses = packet.getExtension(MultipleAddresses.ELEMENT, MultipleAddresses.NAMESPACE);
        if (addresses instanceof MultipleAddresses) {
            // Only the first ofrom address is used; the loop breaks after it.
            for (MultipleAddresses.Address address : ((MultipleAddresses) addresses).getAddressesOfType(MultipleAddresses.Type.ofrom)) {
                fromColleagueJid = XmppStringUtils.parseBareJid(address.getJid());
                break;
            }
        }
        // With an ofrom address the extension is the user part of that jid, as LinphoneUtils reads
        // it; without one, the room nick itself is used as the extension.
        String extension = fromColleagueJid != null
                ? LinphoneUtils.getUsernameFromAddress(fromColleagueJid)
                : XmppStringUtils.parseResource(from);

        // A message whose extension equals the current user's is this user's own, reflected by the
        // room, so it counts as OUTGOING. With no App instance nothing matches, and every message
        // counts as incoming.
        String currentExtension = App.getInstance() != null ? App.getInstance().getCurrentExtension() : null;
        Direction direction = extension != null && extension.equals(currentExtension)
                ? Direction.OUTGOING : Direction.INCOMING;

        // A missing body becomes "". received starts false, and the constructor reads any file
        // link in the body.
        Message message = new Message(packet.getStanzaId(), direction, delayOrNow(packet),
                packet.getBody() != null ? packet.getBody() : "", false);
        message.setGroupChatJid(roomJid);
        message.setFromColleagueJid(fromColleagueJid);
        message.setExctension(extension);
        return message;
    }

    /**
     * The delayed-delivery stamp of a stanza (history, offline and archived messages), else now.
     */
    public static Date delayOrNow(org.jivesoftware.smack.packet.Stanza packet) {
        // The stamp is used only when the extension is a DelayInformation whose stamp is set;
        // otherwise a live message is timed at its arrival.
        ExtensionElement delay = packet.getExtension(DelayInformation.ELEMENT, DelayInformation.NAMESPACE);
        if (delay instanceof DelayInformation && ((DelayInformation) delay).getStamp() != null) {
            return ((DelayInformation) delay).getStamp();
        }
        return new Date();
    }

    /**
     * A one-line description for the logs, without the text of the message.
     */
    public String log() {
        // when is logged as epoch milliseconds, or null when unset.
        return "Message{id='" + id + '\''
                + ", dir=" + direction
                + ", when=" + (when != null ? when.getTime() : null)
                + ", received=" + received
                + ", history=" + history
                + ", file=" + file
                + ", colId=" + colId
                + ", ext='" + extension + '\''
                + ", groupChatJid='" + groupChatJid + '\''
                + ", bodyLength=" + (body != null ? body.length() : 0)
                + '}';
    }

    @Override
    public String toString() {
        return log();
    }

    /**
     * Messages are the same message when their ids are.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Message)) return false;
        Message other = (Message) obj;
        // Two messages with null ids are equal, and an instance of any subclass compares by id as
        // well.
        return id != null ? id.equals(other.id) : other.id == null;
    }

    @Override
    public int hashCode() {
        // Matches equals: a null id hashes to 0, so messages behave as keys by id in hash sets and
        // maps.
        return id != null ? id.hashCode() : 0;
    }
}
