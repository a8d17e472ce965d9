/*
 * Lets the user view and save the comment attached to a schedule plan. isModified is set by the
 * text watcher and cleared after a load, a save or a refresh of tbComment. Before tbComment is
 * initialized or refreshed, unsaved text triggers a save question, then the stored comment is
 * reloaded into commentText and the field's editability is set. Cancelling with unsaved text asks
 * the same question; saving writes the text, or null for empty text, through an update query. The
 * flag is kept in the instance state bundle so it survives recreation.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.velbetra.agent.Controls.ComboBox;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.FormEngine.FormManager;
import com.velbetra.agent.Helpers.MADataContext;

/**
 * Комментарий к плану.
 */
public class RouteScheduleComment extends MnBaseForm {

	TextView lblPersonComboCaption;
	ComboBox cbPerson;
	TextView lblCommentCaption;
	EditText tbComment;
  private String comment;

  public RouteScheduleComment(){
    layoutId = R.layout.route_schedule_comment;
  }

  private boolean isModified;

  /**
   * Registered as both the before-initialize and before-refresh handler. The question dialog does
   * not block, so the text is captured in comment first and the reload below runs before the user
   * answers.
   */
  private FormManager.RefreshHandle beforeRefreshElementListener = new FormManager.RefreshHandle() {
    @Override
    public void onRefreshEvent(FormElement caller) throws Exception {

      if (caller.ElementId.equalsIgnoreCase("tbComment")) {

        if (isModified) {
          comment = tbComment.getText().toString();
          String message = formManager.str("dbr_Schedule_SaveCommentQuestion");

          CmnUtil.showQuestionDialog(RouteScheduleComment.this, message, new CmnUtil.DialogCallback() {
            @Override
            public void onDialogSelect(boolean isPositive) {
              if (isPositive) {
                try {
                  saveComment(comment);
                } catch (Exception e) {
                  CmnUtil.showAlertMessage(RouteScheduleComment.this, e.toString());
                  LogHelper.ExceptionWrite(e);
                }
              }
            }
          });
        }

        updateCommentTextInContext();
      }
    }

  };

  /**
   * Clears the flag once tbComment has refreshed, so text placed by the refresh is not taken as an
   * edit.
   */
  private FormManager.RefreshHandle afterRefreshElementListener = new FormManager.RefreshHandle() {
    @Override
    public void onRefreshEvent(FormElement caller) throws Exception {

      if (caller.ElementId.equalsIgnoreCase("tbComment")) {
        isModified = false;
      }

    }
  };

  @Override
  public void onResolveView() {
    lblPersonComboCaption = (TextView) findViewById(R.id.personTitle);
    cbPerson = (ComboBox) findViewById(R.id.personSelect);
    lblCommentCaption = (TextView) findViewById(R.id.commentTitle);
    tbComment = (EditText) findViewById(R.id.commentText);

    formManager.setBeforeInitialize(beforeRefreshElementListener);
    formManager.setBeforeRefresh(beforeRefreshElementListener);
    formManager.setAfterRefresh(afterRefreshElementListener);

  }

  @Override
  public void onCreated() {
    tbComment.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        isModified = true;
      }
    });
  }

  private void updateCommentTextInContext() {

    boolean bEnabled;

    DataItem di = formContext.getDataItem("CRMJobSchedule.DescribeComment1");
    try {
      di.refresh();
      // No row or an empty Comment gives an empty string.
      if (di.getRowsCount() > 0 && !CmnUtil.IsNullOrEmpty(di.getField("Comment")))
        formContext.set("commentText", di.getField("Comment"));
      else
        formContext.set("commentText", CmnUtil.EmptyString);

      // The field is editable only when the form is not read-only and the plan has no
      // CompleteDate.
      bEnabled = !(CmnUtil.isFormReadOnly(formContext) || formContext.get("CompleteDate") != null);
      tbComment.setClickable(bEnabled);
      tbComment.setFocusable(bEnabled);
      tbComment.setFocusableInTouchMode(bEnabled);
      tbComment.setEnabled(bEnabled);

      isModified = false;
    } catch (Exception e) {
      CmnUtil.showAlertMessage(this, e.toString());
      LogHelper.ExceptionWrite(e);
    }
  }

  /**
   * A disabled field is not saved, yet the form still returns success.
   */
  public void onSaveComment(FormElement fe) throws Exception {
    if (tbComment.isEnabled())
      saveComment(tbComment.getText().toString());
    returnSuccess();
  }

  private void saveComment(String commentText) throws Exception {
    MADataContext de = new MADataContext();

    // Empty text is stored as null rather than an empty string.
    if (CmnUtil.IsNullOrEmpty(commentText))
      de.set("Comment", null);
    else
      de.set("Comment", commentText);

    DataItem comments = formContext.getDataItem("CRMJobSchedule.UpdateComment1");
    comments.refreshNonQuery(de);

    isModified = false;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (outState != null) {
      String key = "RouteScheduleComment_isModifiedComment";
      outState.putBoolean(key, isModified);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    if (savedInstanceState != null) {
      String key = "RouteScheduleComment_isModifiedComment";
      if (savedInstanceState.containsKey(key)) {
        isModified = savedInstanceState.getBoolean(key, false);
      }

    }
  }

  @Override
  public void returnCancel() {

    // With no changes the form cancels at once. Otherwise yes saves and returns success; no leaves
    // the form open; a failed save shows the error and stays.
    if (!isModified) {
      super.returnCancel();
    } else {
      comment = tbComment.getText().toString();
      String message = formManager.str("dbr_Schedule_SaveCommentQuestion");

      CmnUtil.showQuestionDialog(RouteScheduleComment.this, message, new CmnUtil.DialogCallback() {
        @Override
        public void onDialogSelect(boolean isPositive) {
          if (isPositive) {
            try {
              saveComment(comment);
              returnSuccess();
            } catch (Exception e) {
              CmnUtil.showAlertMessage(RouteScheduleComment.this, e.toString());
              LogHelper.ExceptionWrite(e);
            }
          }
        }
      });
    }

  }

}
