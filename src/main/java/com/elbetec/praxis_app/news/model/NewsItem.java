/*
 * Models one stored news entry and holds the static code that mirrors a remote RSS-style XML feed
 * into the news table. reloadRemotely chooses the feed URL, fetches it off the calling thread and
 * hands the body to parseJNI. parseJNI upserts items by guid, deletes stored items the feed no
 * longer lists, and posts a got_news or got_updates message. The static isUpdating flag keeps a
 * second fetch from starting while one is running. loadLast20 reads the newest rows back, and
 * getFormattedText turns a single item into the HTML page the article screen loads.
 */
package com.elbetec.praxis_app.news.model;

import common.ActionContext;
import common.ServiceLocator;
import common.Strings;

import storage.PreferenceStore;

import android.util.Log;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Doctor;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.NewsItemDao;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.StringHelper;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import io.reactivex.rxjava3.schedulers.Schedulers;

import network.HttpResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class NewsItem {

  public static final String TAG = "News";
  public Long uid;
  /**
   * Fields start as empty strings and the current date. Values the parser leaves unset therefore
   * stay non-null, which getFormattedText needs, because String.replace throws on a null
   * replacement.
   */
  public String guid = "";
  public String title = "";
  public String description = "";
  public String text = "";
  public String author = "";
  public String link = "";
  public String image = "";
  public Date date = new Date();

  /**
   * Set before the request and cleared in both the success and error callbacks. parseJNI catches
   * its own exceptions, so the reset after parsing is always reached and a later call can fetch
   * again.
   */
  public static Boolean isUpdating = false;

  public static void reloadRemotely() {
    reloadRemotely(10 * 60);
  }

  public static void reloadRemotely(int syncDelay) {

    if (isUpdating) {
      return;
    }
    isUpdating = true;

    // check which variant is used
    String config_type = Strings.get("app_var");
    String url = Strings.get("news_feed_url");
    // For the hap variant, the default feed URL is replaced by a per-lv XML file. This happens
    // only when the last known account is ready and its doctor has a non-empty lv; in every other
    // case the default URL from Strings is used.
    if (config_type.equals("hap")) {
      AccountSource accountSource = ServiceLocator.getInstance().get(AccountSource.class);
      Account account = accountSource.lastKnownAccount;
      if (account != null && account.isReady) {
        Doctor doctor = account.doctor;
        if (doctor != null && !doctor.lv.isEmpty()) {
          url = "https://www.newsfeed.example/" + account.doctor.lv + ".xml";
        }
      }
    }

    NetworkingService networkingService = ServiceLocator.getInstance().get(NetworkingService.class);
    // Sends an empty header map and a null body. subscribeOn(Schedulers.io()) moves the request
    // off the calling thread.
    networkingService.performRequest("GET", url, new HashMap<>(), null)
        .subscribeOn(Schedulers.io())
        .subscribe(
            (ActionContext data) -> {
              Log.d(TAG, "got news response");
              // A non-success result skips parsing but still clears isUpdating, so the next call
              // can retry.
              if (data.status == ActionContext.ResultStatus.SUCCESS) {
                HttpResponse r = (HttpResponse) data.get("response");
                String xml = r.toString();
                parseNews(xml);
              }
              isUpdating = false;
            }, (Throwable err) -> {
              Log.e(TAG, "error by performing news update");
              isUpdating = false;
            }
        );
  }

  static void parseNews(String xml) {
    NewsItem.parseJNI(xml);
  }

  /**
   * Newest first by date, with ascending guid as a stable tie-break for items with equal dates. A
   * failure to open the DAO yields an empty list instead of an exception.
   */
  public static List<NewsItem> loadLast20() {
    NewsItemDao newsDao;
    try {
      newsDao = DBHolder.getInstance().getDefSession().getNewsItemDao();
    } catch (Exception e) {
      return new ArrayList<>();
    }

    return newsDao.queryBuilder()
        .orderDesc(NewsItemDao.Properties.Date)
        .orderAsc(NewsItemDao.Properties.Guid)
        .limit(20).list();
  }

  /**
   * Parses the whole feed in one DOM pass and writes each item as it goes, with no surrounding
   * transaction. Any exception aborts the remaining items and skips both the stale-item deletion
   * and the message, but rows saved before it stay saved. Examples are malformed XML, or an item
   * lacking a guid, description or pubDate element.
   */
  private static void parseJNI(String xml) {
    List<NewsItem> inserted = new ArrayList<>();
    long ms = System.currentTimeMillis();

    // guids present in the feed; all other stored items get deleted
    ArrayList<String> updated_guids = new ArrayList<>();

    try {
      InputSource is = new InputSource();
      is.setCharacterStream(new StringReader(xml));
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      DocumentBuilder db = dbf.newDocumentBuilder();
      // Every external entity or DTD lookup is answered with empty content, so parsing never loads
      // anything the feed refers to.
      db.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
      Document doc = db.parse(is);

      // normalize merges adjacent text nodes, so the getFirstChild().getNodeValue() calls below
      // see an element's text as one node.
      doc.getDocumentElement().normalize();
      NodeList nodes = doc.getElementsByTagName("item");
      NewsItemDao newsItemDao = DBHolder.getInstance().getDefSession().getNewsItemDao();

      for (int i = 0; i < nodes.getLength(); i++) {
        Element e = (Element) nodes.item(i);
        if (e == null) {
          continue;
        }

        // Every item needs a guid element with a text child. Without one this line throws, and the
        // catch ends the whole run.
        String _guid = e.getElementsByTagName("guid").item(0).getFirstChild().getNodeValue();
        Log.d(TAG, "guid found: " + _guid);
        if (_guid.isEmpty()) {
          Log.e(TAG, "guid is empty - skipping");
          continue;
        }
        // The guid is recorded before the content check. The check below removes it again only for
        // an item that was new in this run.
        updated_guids.add(_guid);

        NewsItem myN;
        List<NewsItem> result = newsItemDao.queryBuilder()
            .where(NewsItemDao.Properties.Guid.eq(_guid))
            .list();

        // A new guid is inserted at once with only the guid set and is tracked in inserted. For a
        // known guid, the first stored match is updated in place.
        if (result.isEmpty()) {
          Log.d(TAG, "news item " + _guid + " not found in db - inserting!");
          myN = new NewsItem();
          myN.setGuid(_guid);
          newsItemDao.insert(myN);
          inserted.add(myN);
        } else {
          Log.d(TAG, "found: " + _guid + " updating one");
          myN = result.get(0);
        }

        Node t = e.getElementsByTagName("title").item(0);
        myN.setTitle(t != null && t.getFirstChild() != null ? t.getFirstChild().getNodeValue() : "");

        // Unlike title and link, description requires the element to exist and only defaults to
        // empty when it has no text.
        Node n = e.getElementsByTagName("description").item(0).getFirstChild();
        myN.setDescription(n != null ? n.getNodeValue() : "");

        String contentText = "";
        // A plain content element takes precedence over content:encoded. With namespace awareness
        // on, the second lookup matches elements whose qualified name is exactly content:encoded.
        NodeList contentText1 = e.getElementsByTagName("content");
        NodeList contentText2 = e.getElementsByTagName("content:encoded");
        if (contentText1 != null && contentText1.getLength() > 0) {
          Node c = contentText1.item(0).getFirstChild();
          contentText = c != null ? c.getNodeValue() : "";
        } else if (contentText2 != null && contentText2.getLength() > 0) {
          Node c = contentText2.item(0).getFirstChild();
          contentText = c != null ? c.getNodeValue() : "";
        }

        // An item without body text is skipped. If it was inserted in this run, its bare row is
        // deleted and its guid dropped from inserted and updated_guids. If it already existed, its
        // guid stays listed, so its stored row survives the stale-item deletion.
        if (contentText.isEmpty()) {
          if (result.isEmpty()) {
            inserted.remove(myN);
            newsItemDao.delete(myN);
            updated_guids.remove(_guid);
          }
          continue;
        }
        myN.setText(contentText);

        // Author is optional: a missing element or text throws and is only logged. The previous
        // author remains, or the empty default for a new item.
        try {
          myN.setAuthor(e.getElementsByTagName("author").item(0).getFirstChild().getNodeValue());
        } catch (Exception err) {
          Log.d(TAG, "cannot get author");
        }

        Node l = e.getElementsByTagName("link").item(0);
        myN.setLink(l != null && l.getFirstChild() != null ? l.getFirstChild().getNodeValue() : "");

        // parse images
        String _image_url = null;
        // Image lookup order: the src of the first img element under the item, then an enclosure
        // url whose type contains image, then the src attribute of a url element. Each fallback
        // runs only when the previous step produced null or an empty string.
        if (e.getElementsByTagName("img").getLength() > 0) {
          try {
            _image_url = e.getElementsByTagName("img").item(0).getAttributes().getNamedItem("src").getNodeValue();
          } catch (Exception err) {
            Log.e(TAG, "cannot get image url");
          }
        }

        if ((_image_url == null || _image_url.isEmpty()) && e.getElementsByTagName("enclosure").getLength() > 0) {
          NamedNodeMap attr = e.getElementsByTagName("enclosure").item(0).getAttributes();
          try {
            // A missing type attribute throws here, which skips both the enclosure url and the
            // url-element fallback.
            if (attr.getNamedItem("type").getNodeValue().contains("image")) {
              _image_url = attr.getNamedItem("url").getNodeValue();
            }
            if (_image_url == null || _image_url.isEmpty()) {
              _image_url = e.getElementsByTagName("url").item(0).getAttributes().getNamedItem("src").getNodeValue();
            }
          } catch (Exception err) {
            Log.e(TAG, "cannot get image url");
          }
        }
        // Only null leaves a stored image untouched; an empty src found above still overwrites it.
        if (_image_url != null) {
          myN.setImage(_image_url);
        }

        // try to parse different date string
        String pubDateString;
        NodeList _pubDate = e.getElementsByTagName("pubDate");
        // Tag names are case-sensitive, so a lowercase pubdate element is tried next. It must
        // exist with text, or the run aborts.
        if (_pubDate.getLength() == 0) {
          Log.d(TAG, "string from pubDate not found");
          pubDateString = e.getElementsByTagName("pubdate").item(0).getFirstChild().getNodeValue();
        } else {
          pubDateString = _pubDate.item(0).getFirstChild().getNodeValue();
        }

        // The pattern expects an abbreviated weekday and month, a two-digit day, a four-digit
        // year, a time and a numeric zone offset such as +0100. The en-US locale lets the English
        // day and month names parse whatever the device language is.
        myN.setDate(DateHelper.parse(
            pubDateString,
            "EEE, dd MMM yyyy HH:mm:ss ZZZ",
            new Locale.Builder().setLanguage("en").setRegion("US").setVariant("POSIX").build(),
            TimeZone.getTimeZone("UTC")
        ));

        // Writes every field gathered above to the row, whether it was inserted earlier in this
        // iteration or found by guid.
        newsItemDao.save(myN);
      }

      // delete old news
      List<NewsItem> result = newsItemDao.queryBuilder()
          .where(NewsItemDao.Properties.Guid.notIn(updated_guids))
          .list();
      // Removes, in one transaction, every stored item whose guid the feed did not list. For
      // example, stored guids a, b, c and a feed with b, c, d leave b, c, d after the run.
      if (!result.isEmpty()) {
        newsItemDao.deleteInTx(result);
        Log.i(TAG, "Deleted " + result.size() + " old news items from the database.");
      }

      // got_news means at least one new guid was kept. got_updates is posted otherwise, including
      // when the feed only changed existing items or changed nothing.
      if (!(inserted.isEmpty())) {
        AppMessageService appMessageService = ServiceLocator.getInstance().get(AppMessageService.class);
        appMessageService.post(new AppMessageEvent("got_news").type("news"));
      } else {
        AppMessageService appMessageService = ServiceLocator.getInstance().get(AppMessageService.class);
        appMessageService.post(new AppMessageEvent("got_updates").type("news"));
      }
    } catch (Exception e) {
      String msg = "Error by parsing news xml: " + e.getMessage();
      Log.e(TAG, msg);
      FirebaseService firebaseService = ServiceLocator.getInstance().get(FirebaseService.class);
      firebaseService.logEvent("Error by parsing news xml", "error", e.getMessage());
    }
    // Sits after the catch, so the elapsed time is logged even when parsing failed.
    Log.i(TAG, "DOM parsing done in " + (System.currentTimeMillis() - ms) + " ms");
  }

  // uses Java parse function
  private static void parseJNIold(String xml) {
    // Unlike parseJNI, this parser filters items by category for the hap variant and sets no
    // entity resolver. It also never deletes stale rows, unescapes entities in the body text, and
    // requires title and link elements with text.
    List<NewsItem> inserted = new ArrayList<>();
    long ms = System.currentTimeMillis();

    try {
      InputSource is = new InputSource();
      is.setCharacterStream(new StringReader(xml));
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      DocumentBuilder db = dbf.newDocumentBuilder();
      Document doc = db.parse(is);

      doc.getDocumentElement().normalize();
      NodeList nodes = doc.getElementsByTagName("item");
      for (int i = 0; i < nodes.getLength(); i++) {
        Element e = (Element) nodes.item(i);
        if (e == null) {
          continue;
        }

        // only store news tagged with the lv of the current account's doctor
        if (Strings.get("app_var").equals("hap")) {
          NodeList cate = e.getElementsByTagName("category");
          if (cate.getLength() > 0) {
            AccountSource accountSource = ServiceLocator.getInstance().get(AccountSource.class);
            Account account = accountSource.lastKnownAccount;
            // Items without any category pass. Categorized items are kept only if one category's
            // text equals the doctor's lv, and all of them are skipped while no ready account is
            // known.
            if (account != null && account.isReady) {
              String lv = account.doctor.lv;
              boolean matchingTypeFound = false;
              for (int j = 0; j < cate.getLength(); j++) {
                if (lv.equals(cate.item(j).getFirstChild().getNodeValue())) {
                  matchingTypeFound = true;
                  break;
                }
              }
              if (!matchingTypeFound) {
                continue;
              }
            } else {
              continue;
            }
          }
        }

        // check if already exists
        NewsItemDao newsItemDao = DBHolder.getInstance().getDefSession().getNewsItemDao();

        String _guid = e.getElementsByTagName("guid").item(0).getFirstChild().getNodeValue();
        Log.d(TAG, "guid found: " + _guid);
        if (_guid.isEmpty()) {
          Log.e(TAG, "guid is empty - skipping");
          continue;
        }

        NewsItem myN;
        List<NewsItem> result = newsItemDao.queryBuilder()
            .where(NewsItemDao.Properties.Guid.eq(_guid))
            .list();
        if (result.isEmpty()) {
          Log.d(TAG, "news item " + _guid + " not found in db - inserting!");
          myN = new NewsItem();
          myN.setGuid(_guid);
          newsItemDao.insert(myN);
          inserted.add(myN);
        } else {
          Log.d(TAG, "found: " + _guid + " updating one");
          myN = result.get(0);
        }

        myN.setTitle(e.getElementsByTagName("title").item(0).getFirstChild().getNodeValue());
        Log.d(TAG, "title: " + myN.getTitle());

        Node n = e.getElementsByTagName("description").item(0).getFirstChild();
        myN.setDescription(n != null ? n.getNodeValue() : "");

        String contentText = "";
        NodeList contentText1 = e.getElementsByTagName("content");
        NodeList contentText2 = e.getElementsByTagName("content:encoded");
        if (contentText1 != null && contentText1.getLength() > 0) {
          contentText = contentText1.item(0).getFirstChild().getNodeValue();
        } else if (contentText2 != null && contentText2.getLength() > 0) {
          contentText = contentText2.item(0).getFirstChild().getNodeValue();
        }

        if (contentText.isEmpty()) {
          continue;
        }
        // The body is entity-unescaped before it is stored; parseJNI stores the parsed text as is.
        myN.setText(StringHelper.unescapeEntities(contentText));

        try {
          myN.setAuthor(e.getElementsByTagName("author").item(0).getFirstChild().getNodeValue());
        } catch (Exception err) {
          Log.e(TAG, "cannot get author");
        }

        myN.setLink(e.getElementsByTagName("link").item(0).getFirstChild().getNodeValue());

        // parse images
        String _image_url = null;
        if (e.getElementsByTagName("img").getLength() > 0) {
          try {
            _image_url = e.getElementsByTagName("img").item(0).getAttributes().getNamedItem("src").getNodeValue();
          } catch (Exception err) {
            Log.e(TAG, "cannot get image url");
          }
        }

        if ((_image_url == null || _image_url.isEmpty()) && e.getElementsByTagName("enclosure").getLength() > 0) {
          NamedNodeMap attr = e.getElementsByTagName("enclosure").item(0).getAttributes();
          try {
            if (attr.getNamedItem("type").getNodeValue().contains("image")) {
              _image_url = attr.getNamedItem("url").getNodeValue();
            }
            if (_image_url == null || _image_url.isEmpty()) {
              _image_url = e.getElementsByTagName("url").item(0).getAttributes().getNamedItem("src").getNodeValue();
            }
          } catch (Exception err) {
            Log.e(TAG, "cannot get image url");
          }
        }
        if (_image_url != null) {
          myN.setImage(_image_url);
        }

        // try to parse different date string
        String pubDateString;
        NodeList _pubDate = e.getElementsByTagName("pubDate");
        if (_pubDate.getLength() == 0) {
          Log.d(TAG, "string from pubDate not found");
          pubDateString = e.getElementsByTagName("pubdate").item(0).getFirstChild().getNodeValue();
        } else {
          pubDateString = _pubDate.item(0).getFirstChild().getNodeValue();
        }

        myN.setDate(DateHelper.parse(
            pubDateString,
            "EEE, dd MMM yyyy HH:mm:ss ZZZ",
            new Locale.Builder().setLanguage("en").setRegion("US").setVariant("POSIX").build(),
            TimeZone.getTimeZone("UTC")
        ));

        newsItemDao.save(myN);
      }

      if (!(inserted.isEmpty())) {
        AppMessageService appMessageService = ServiceLocator.getInstance().get(AppMessageService.class);
        appMessageService.post(new AppMessageEvent("got_news").type("news"));
      } else {
        AppMessageService appMessageService = ServiceLocator.getInstance().get(AppMessageService.class);
        appMessageService.post(new AppMessageEvent("got_updates").type("news"));
      }
    } catch (Exception e) {
      String msg = "Error by parsing news xml: " + e.getMessage();
      Log.e(TAG, msg);
      e.printStackTrace();
      FirebaseService firebaseService = ServiceLocator.getInstance().get(FirebaseService.class);
      firebaseService.logEvent("Error by parsing news xml", "error", e.getMessage());
    }
    Log.i(TAG, "DOM parsing done in " + (System.currentTimeMillis() - ms) + " ms");
  }

  public String getAuthor() {
    return author;
  }

  public Date getDate() {
    return date;
  }

  public String getDescription() {
    return description;
  }

  /**
   * Splices the news template into the main template at #text#, then fills the placeholders.
   * Because of that first splice, the later #text# replace puts the body into the news template's
   * own marker. Replacements made after the body is inserted also apply inside it, so a local:/ or
   * #date# in the feed text is rewritten too. If either template is missing, mainTemplate is
   * returned as is, and it is null when it is the missing one.
   */
  public String getFormattedText() {
    String mainTemplate = PreferenceStore.readText("mainTemplate.html");
    String newsTemplate = PreferenceStore.readText("newsTemplate.html");
    if (mainTemplate != null && newsTemplate != null) {
      // create content
      String html = mainTemplate.replace("#text#", newsTemplate);
      // fill all placeholders
      html = html.replace("#title#", this.title);
      html = html.replace("#link#", this.link);
      html = html.replace("#image#", this.image);
      html = html.replace("#text#", this.text);
      html = html.replace("#date#", DateHelper.format(this.date, "dd.MM.yyyy"));
      html = html.replace("#ostype#", "android");
      html = html.replace("#base_url#", MyApplication.getAppContext().getString(R.string.app_base_url));
      html = html.replace("local:/", "file:///android_asset/");
      return html;
    } else {
      return mainTemplate; // a template asset is missing
    }
  }

  public String getGuid() {
    return guid;
  }

  public String getImage() {
    return image;
  }

  public String getLink() {
    return link;
  }

  public String getText() {
    return text;
  }

  public String getTitle() {
    return title;
  }

  public Long getUid() {
    return uid;
  }

  public void setAuthor(String author) {
    this.author = author;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setGuid(String guid) {
    this.guid = guid;
  }

  public void setImage(String image) {
    this.image = image;
  }

  public void setLink(String link) {
    this.link = link;
  }

  public void setText(String text) {
    this.text = text;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setUid(Long uid) {
    this.uid = uid;
  }
}
