/*
 * Deprecated helpers that turn a form id into a string and chain lambdas through g_2 calls to
 * fetch a form template, fetch the current patient's saved form contents, or post form contents.
 * Each network step calls NetworkingService.performBackendJSONRequest with an ActionContext:
 * request data travels in it under "request", and the next lambda reads the response under "json".
 * The last two methods also store the id under "formId" and the account passed to their combining
 * lambda under "acc".
 */
package com.elbetec.praxis_app.core.services;

import framework.ActionContext;
import framework.ServiceLocator;

import android.util.Log;

import json.JsonBody;

import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.UserCredentials;
import com.elbetec.praxis_app.account.model.Account;

import xml.XmlResponse;

import J4.a_2;

import java.util.HashMap;
import java.util.Map;

import q4.g_2;

@Deprecated

public class FormService {
  public g_2 getFormById(int formId) {
    return g_2.N("" + formId)
        .S(a_2.d())
        .D(s -> {
          ActionContext ac = new ActionContext("");
          NetworkingService n = ServiceLocator.getInstance().get(NetworkingService.class);
          // GETs form_templates/<id>.json. The template's XML arrives inside the JSON under
          // form_template.content.
          return n.performBackendJSONRequest("GET", "form_templates/" + s + ".json", null, ac);
        }).D(ac -> {
          JsonBody json = (JsonBody) ac.get("json");
          if (json != null) {
            // A missing or non-boolean success counts as false. In that case, as when json is
            // null, the status is left as it was and no form is stored. ERROR is set only when
            // XmlResponse.parse returns null.
            if (json.get("success").asBoolean(false)) {
              XmlResponse form = XmlResponse.parse(json.get("form_template").get("content").asString(""));
              if (form != null) {
                // add the form into the action context
                ac.status = ActionContext.ResultStatus.SUCCESS;
                ac.put("form", form);
              } else {
                ac.status = ActionContext.ResultStatus.ERROR;
              }
            }
          }
          return g_2.N(ac);
        });
  }

  public g_2 getFormValues(int formId) {
    return g_2.N("" + formId)
        .S(a_2.d())
        .x(s -> {
          Log.d("nw:", "got form id: " + s);
        })
        .u0(
            ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount(),
            (s, account) -> {
              Log.d("nw:", "combined with user");
              ActionContext ac = new ActionContext("");
              ac.put("formId", s);
              ac.put("acc", account);
              return ac;
            }
        ).D(ac -> {
          String formIdString = (String) ac.get("formId");
          // The token and user id come from AccountInfo's current credentials, not from the
          // account stored under "acc".
          UserCredentials cr = AccountInfo.getInstance().getCredentials();
          Map<String, String> map = new HashMap<>();
          map.put("patient_token", cr.getToken());
          map.put("patient_id", cr.getUserId());
          map.put("form_template_id", formIdString);
          ac.put("request", map);

          Log.d("nw:", "trying to request");
          NetworkingService n = ServiceLocator.getInstance().get(NetworkingService.class);
          // The GET carries the request map with the token, the patient id and the template id.
          return n.performBackendJSONRequest("GET", "form_contents/by_template.json", null, ac);
        }).D(ac -> {
          JsonBody json = (JsonBody) ac.get("json");
          if (json != null && json.get("success").asBoolean(false)) {
            Log.d("nw:", "got json: " + json);
          }
          return g_2.N(ac);
        });
  }

  public g_2 uploadFormValues(int formId, ActionContext ac) {
    return g_2.N("" + formId)
        .S(a_2.d())
        .x(s -> {
          Log.d("nw:", "got form id: " + s);
        })
        .u0(
            ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount(),
            (s, account) -> {
              Log.d("nw:", "combined with user");
              // Writes into the caller's own ActionContext rather than a new one.
              ac.put("formId", s);
              ac.put("acc", account);
              return ac;
            }
        ).D(ac0 -> {
          UserCredentials cr = AccountInfo.getInstance().getCredentials();
          // The caller must have put a mutable Map under "request" that holds the form values. The
          // token and patient id are added to it before the POST to form_contents.json.
          Map<String, Object> prevMap = (Map<String, Object>) ac0.get("request");
          prevMap.put("patient_token", cr.getToken());
          prevMap.put("patient_id", cr.getUserId());
          ac0.put("request", prevMap);

          Log.d("nw:", "trying to request");
          NetworkingService n = ServiceLocator.getInstance().get(NetworkingService.class);
          return n.performBackendJSONRequest("POST", "form_contents.json", null, ac0);
        }).D(ac0 -> {
          JsonBody json = (JsonBody) ac.get("json");
          if (json != null && json.get("success").asBoolean(false)) {
            Log.d("nw:", "got json: " + json);
          }
          return g_2.N(ac);
        });
  }
}
