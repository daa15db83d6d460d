// Stand-in for the Smack XMPP client library: turns the server's stanzas into packets. As in the
// fork the app was written against, each IQ namespace of the app becomes the app's own packet class
// (org.jivesoftware.smack.packet), filled through that class's setters, Item constructors and add
// methods. The table below is the reply format the server stand-in follows.
package org.jivesoftware.smack;

import java.io.EOFException;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.*;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

final class PacketParser {
	/*
	 * Namespace -> packet class and its fields. A reply is <query xmlns='NS'> holding
	 *  - one element per field: "element:Setter" puts the element's text through Setter(String);
	 *  - for lists (items(...)), <item a='..' b='..'/> elements: the listed attributes, in the Item
	 *    constructor's order, go to new Item(...), which is passed to the add method (missing = "").
	 * Any other namespace gives a PlainIQ; jabber:iq:roster is read by parseRoster.
	 */
	private static final Map<String, Spec> TABLE = new HashMap<String, Spec>();
	static {
		fields("jabber:iq:login", CfxLoginPacket.class, "logintoken:SetLoginToken password:SetPassword digest:SetDigest"
				+ " ostype:SetOSType appversion:SetAppVersion appurl:SetAppUrl fileupload:SetFileUpload imageupload:SetImageUpload"
				+ " notecount:SetNoteCount talkcount:SetTalkCount noticecount:SetNoticeCount telcount:SetTelCount"
				+ " Exchange:SetExchange VideoCall:SetVideoCall VideoConference:SetVideoConference FmcUse:SetFmcUse FmsUse:SetFmsUse");
		fields("jabber:iq:chatstart", ChatStartPacket.class, "idx:SetIndex username:SetUserName");
		items("jabber:iq:cid", CidPacket.class, "", "addItem", CidPacket.Item.class, "jid name departname position imglink"
				+ " fulldepartment mobilepub01 officepublic officeprivate email works rank");
		fields("jabber:iq:fmcinfo", FmcInfoPacket.class, "username:setUserName telephone:setTelephone DeviceType:setDeviceType"
				+ " fmcNumber:setFmcNumber fmcID:setFmcID fmcPWD:setFmcPassword RecordType:setRecordType ProxyIp:setProxyIp"
				+ " ProxyPort:setProxyPort FMCserverIp:setFmcServerIP FMCserverPort:setFmcServerPort IsSRTP:setIsSRTP"
				+ " IsTCP:setIsTCP IsLocalSRTP:setIsLocalSRTP IsLocalTCP:setIsLocalTCP AccessCode:setAccessCode"
				+ " iPhoneAccessCode:setIPhoneAccessCode AndroidAccessCode:setAndroidAccessCode ExpiresTime:setExpiresTime"
				+ " domain:setDomain AccessCount:setAccessCount FileStore:setFileStore fmcService:setFmcService");
		fields("jabber:iq:fmcinit", FmcInitPacket.class, "LoginToken:SetLoginToken FmcUse:SetFmcUse");
		fields("jabber:iq:fmcregi", FmcRegiPacket.class, "FmcNum:SetFmcNumber Regi:SetRegi");
		fields("jabber:iq:getdigest", GetDigestPacket.class, "logintoken:SetLoginToken digest:SetDigest");
		fields("jabber:iq:notechat1", NoteChat1Packet.class, "idx:SetIndex cnt:SetCount");
		items("jabber:iq:notechatlist", NoteChatListPacket.class, "", "addNoteItem", NoteChatListPacket.Item.class,
				"id group batchcount notrecvcount lastchat lastdate roomalias chattype");
		fields("jabber:iq:notechatnotrecv", NoteChatNotRecvPacket.class, "idx:SetIndex date:SetDate");
		fields("jabber:iq:notechat", NoteChatPacket.class, "idx:SetIndex group:SetGroup username:SetUserName date:SetDate"
				+ " type:SetContentType content:SetContent count:SetCount reply:SetReply");
		String noteform = "subject:SetSubject jid:SetJid name:SetJidName Notice:SetNotice attribute:SetAttribute"
				+ " content:SetContent date:SetMemoDate";
		fields("jabber:iq:noteform", NoteFormPacket.class, noteform);
		fields("jabber:iq:noteform2", NoteFormPacket.class, noteform);
		fields("jabber:iq:pinauth", PinAuthPacket.class, "username:SetAccount telephone:SetPhoneNumber pin:SetPin");
		fields("urn:xmpp:ping", Ping.class, "");
		fields("jabber:iq:pushinfo", PushInfoPacket.class, "username:SetUserName telephone:SetTelephone RegID:SetRegID");
		fields("jabber:iq:pushreq", PushReqPacket.class, "SendNum:SetSendNumber RecvNum:SetRecvNumber Result2:SetResult2 Push:SetPush");
		fields("jabber:iq:roomalias", RoomAliasPacket.class, "idx:SetRoomID Alias:SetAlias");
		fields("jabber:iq:setupauth", SetupAuthPacket.class, "username:SetUserName password:SetPassword resource:SetResource"
				+ " telephone:SetTelephone ip:SetIP itsp:SetITSP DeviceType:SetDeviceType WiFiMacAddr:SetWifiMacAddress"
				+ " PublicMacAddr:SetPublicMacAddress UDID:SetUDID DeviceToken:SetDeviceToken AuthToken:SetAuthToken"
				+ " LoginToken:SetLoginToken");
		items("jabber:iq:orglist", orglistPacket.class, "orgname:SetOrgName searchtype:SetSearchType searchfrom:SetSearchFrom",
				"addItem", orglistPacket.Item.class, "jid name uasetting imagelink departname positionname ucmessage"
				+ " mobilepublic1 mobilepublic2 mobileprivate1 mobileprivate2 homenumber officepublic officeprivate officefax"
				+ " g1 g2 etc1 etc2 etc3 email fulldepart works rank");
		fields("jabber:iq:disconnect", CfxDisConnectPacket.class, "");
		items("jabber:iq:notelist", NoteListPacket.class, "", "addNoteItem", NoteListPacket.Item.class, "date title content");
		fields("jabber:iq:notefile", NoteFilePacket.class, "hostname:SetHostName");
		fields("jabber:iq:config", ConfigPacket.class, "fmcPWD:SetFMCPassword");
		fields("jabber:iq:provision", ProvisionPacket.class, "username:SetUserName serverIp:SetServerIP serverPort:SetServerPort"
				+ " SSL:SetSSL LogImage:SetLogImage AuthType:SetAuthType CompanyCode:SetCompanyCode FmcUse:SetFmcUse"
				+ " FmsUse:SetFmsUse DefaultDepartLocation:SetDefaultDepartLocation");
		fields("jabber:iq:version", VersionPacket.class, "osversion:SetOSVersion Appversion:SetAppVersion url:SetUrl"
				+ " notecount:SetNoteCount talkcount:SetTalkCount noticecount:SetNoticeCount telcount:SetTelCount");
		fields("jabber:iq:auth", Authentication.class, "username:setUsername password:setPassword");
	}

	private PacketParser() {
	}

	/** An IQ of a namespace without a class (bind, empty results): its child's element texts. */
	static final class PlainIQ extends IQ {
		final Map<String, String> fields = new HashMap<String, String>();

		@Override
		public String getChildElementXML() {
			return null;
		}
	}

	static XmlPullParser newParser(Reader reader) throws Exception {
		XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
		p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		p.setInput(reader);
		return p;
	}

	/** Parses the stanza whose start tag is current: an IQ or a presence; null (skipped) for others. */
	static Packet parseStanza(XmlPullParser p) throws Exception {
		String name = p.getName();
		String type = p.getAttributeValue(null, "type");
		String id = p.getAttributeValue(null, "id");
		String from = p.getAttributeValue(null, "from");
		String to = p.getAttributeValue(null, "to");
		Packet packet;
		XMPPError error = null;
		if ("iq".equals(name)) {
			IQ iq = null;
			int depth = p.getDepth();
			while (next(p) != XmlPullParser.END_TAG || p.getDepth() > depth) {
				if (p.getEventType() != XmlPullParser.START_TAG)
					continue;
				if ("error".equals(p.getName()))
					error = parseError(p);
				else if (iq == null)
					iq = parseChild(p);
				else
					skip(p);
			}
			if (iq == null) {
				iq = new PlainIQ();
				iq.setNameSpace("");
			}
			iq.setType(IQ.Type.fromString(type));
			packet = iq;
		}
		else if ("presence".equals(name)) {
			// Only the presence's type and any error element are read here; status, priority, show
			// and any extensions are skipped, unlike Smack, whose parser puts them into the
			// Presence.
			packet = new Presence(type);
			int depth = p.getDepth();
			while (next(p) != XmlPullParser.END_TAG || p.getDepth() > depth) {
				if (p.getEventType() == XmlPullParser.START_TAG && "error".equals(p.getName()))
					error = parseError(p);
			}
		}
		else {
			// A message stanza, like any other non-IQ, non-presence stanza, is consumed and gives
			// null here, unlike Smack, whose packet reader turns a message into a Message packet
			// for the listeners.
			skip(p);
			return null;
		}
		if (id != null)
			packet.setPacketID(id);
		packet.setFrom(from);
		packet.setTo(to);
		packet.setError(error);
		return packet;
	}

	/** The child element of an IQ (current start tag), consumed up to its end tag. */
	private static IQ parseChild(XmlPullParser p) throws Exception {
		String ns = p.getNamespace();
		if (Roster.NAMESPACE.equals(ns))
			return parseRoster(p);
		Spec spec = TABLE.get(ns);
		IQ iq = spec != null ? spec.type.newInstance() : new PlainIQ();
		int depth = p.getDepth();
		while (next(p) != XmlPullParser.END_TAG || p.getDepth() > depth) {
			if (p.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = p.getName();
			if (spec != null && spec.itemConstructor != null && "item".equals(name)) {
				Object[] values = new Object[spec.itemAttributes.length];
				for (int i = 0; i < values.length; i++) {
					String v = p.getAttributeValue(null, spec.itemAttributes[i]);
					values[i] = v == null ? "" : v;
				}
				spec.addMethod.invoke(iq, spec.itemConstructor.newInstance(values));
				skip(p);
			}
			else if (spec != null) {
				String text = text(p);
				Method setter = spec.setters.get(name);
				if (setter != null)
					setter.invoke(iq, text);
			}
			else {
				((PlainIQ) iq).fields.put(name, text(p));
			}
		}
		iq.setNameSpace(ns);
		return iq;
	}

	private static Roster.RosterIQ parseRoster(XmlPullParser p) throws Exception {
		Roster.RosterIQ iq = new Roster.RosterIQ();
		int depth = p.getDepth();
		while (next(p) != XmlPullParser.END_TAG || p.getDepth() > depth) {
			if (p.getEventType() != XmlPullParser.START_TAG || !"item".equals(p.getName()))
				continue;
			Roster.RosterIQ.Item item = new Roster.RosterIQ.Item(p.getAttributeValue(null, "jid"), p.getAttributeValue(null, "name"));
			for (int i = 0; i < p.getAttributeCount(); i++)
				item.attributes.put(p.getAttributeName(i), p.getAttributeValue(i));
			item.subscription = item.attributes.get("subscription");
			int itemDepth = p.getDepth();
			while (next(p) != XmlPullParser.END_TAG || p.getDepth() > itemDepth) {
				if (p.getEventType() == XmlPullParser.START_TAG && "group".equals(p.getName()))
					item.groups.add(text(p));
			}
			if (item.jid != null)
				iq.items.add(item);
		}
		iq.setNameSpace(Roster.NAMESPACE);
		return iq;
	}

	/** <error code='401' type='auth'><not-authorized xmlns='..'/></error> */
	private static XMPPError parseError(XmlPullParser p) throws Exception {
		int code = 0;
		try {
			String c = p.getAttributeValue(null, "code");
			if (c != null)
				code = Integer.parseInt(c.trim());
		}
		catch (NumberFormatException e) {
			// no usable code
		}
		return new XMPPError(code, firstChildName(p));
	}

	/** The name of the current element's first child element other than <text>; consumes the element. */
	static String firstChildName(XmlPullParser p) throws Exception {
		String first = "";
		int depth = p.getDepth();
		while (next(p) != XmlPullParser.END_TAG || p.getDepth() > depth) {
			if (p.getEventType() == XmlPullParser.START_TAG && p.getDepth() == depth + 1
					&& first.length() == 0 && !"text".equals(p.getName()))
				first = p.getName();
		}
		return first;
	}

	/** The text of the current element (entities decoded); consumes the element. */
	static String text(XmlPullParser p) throws Exception {
		StringBuilder buf = new StringBuilder();
		int depth = p.getDepth();
		while (next(p) != XmlPullParser.END_TAG || p.getDepth() > depth) {
			if (p.getEventType() == XmlPullParser.TEXT)
				buf.append(p.getText());
		}
		return buf.toString();
	}

	static void skip(XmlPullParser p) throws Exception {
		text(p);
	}

	private static int next(XmlPullParser p) throws Exception {
		int ev = p.next();
		if (ev == XmlPullParser.END_DOCUMENT)
			throw new EOFException("End of stream inside a stanza");
		return ev;
	}

	// ---- the table ----

	private static final class Spec {
		final Class<? extends IQ> type;
		final Map<String, Method> setters;
		Method addMethod;
		Constructor<?> itemConstructor;
		String[] itemAttributes;

		Spec(Class<? extends IQ> type, Map<String, Method> setters) {
			this.type = type;
			this.setters = setters;
		}
	}

	/** Resolved now, so a wrong name in the table fails when the class loads. */
	private static void fields(String ns, Class<? extends IQ> type, String pairs) {
		TABLE.put(ns, new Spec(type, setters(type, pairs)));
	}

	private static void items(String ns, Class<? extends IQ> type, String pairs, String add, Class<?> itemType, String attributes) {
		Spec spec = new Spec(type, setters(type, pairs));
		spec.itemAttributes = attributes.split(" ");
		Class<?>[] params = new Class<?>[spec.itemAttributes.length];
		java.util.Arrays.fill(params, String.class);
		try {
			spec.itemConstructor = itemType.getConstructor(params);
			spec.addMethod = type.getMethod(add, itemType);
		}
		catch (NoSuchMethodException e) {
			throw new IllegalStateException(ns + ": " + e.getMessage(), e);
		}
		TABLE.put(ns, spec);
	}

	private static Map<String, Method> setters(Class<?> type, String pairs) {
		Map<String, Method> map = new LinkedHashMap<String, Method>();
		for (String pair : pairs.split(" ")) {
			if (pair.length() == 0)
				continue;
			int colon = pair.indexOf(':');
			try {
				map.put(pair.substring(0, colon), type.getMethod(pair.substring(colon + 1), String.class));
			}
			catch (NoSuchMethodException e) {
				throw new IllegalStateException(type.getSimpleName() + ": " + e.getMessage(), e);
			}
		}
		return map;
	}
}
