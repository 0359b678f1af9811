/*
 * Copies each view of the registration layout into the matching field of a RegActivity and clears
 * those fields again. bind asks the finder for every id with findRequiredView, which fails with
 * the supplied "field '...'" text if the view is absent. Fields declared as plain View take the
 * found view as is. Typed fields (ViewGroup, EditText, TextView, Toolbar, ProgressBar) go through
 * castView, so a view of the wrong class also fails with that same text. unbind nulls every field
 * that bind set, so the activity stops holding its views.
 */
package kz.prilano.VTalk.activity.registration;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import kz.prilano.VTalk.R;

/**
 * The bound T extends RegActivity lets this binder fill subclasses too; it writes the fields
 * directly, so they must stay visible within this package and not become private.
 */
public class RegActivity$$ViewBinder<T extends RegActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Every lookup is required, so each id here must exist in the inflated layout; adding a field to
   * RegActivity needs a matching lookup here and a matching null in unbind.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.langLay, "field 'langLay'");
    // castView checks the found view against the field type, here ViewGroup, so a layout change
    // that gives langLay a non-group view fails at bind time rather than later.
    target.langLay = finder.castView(view, R.id.langLay, "field 'langLay'");
    view = finder.findRequiredView(source, R.id.kaz, "field 'kaz'");
    // kaz is declared as View in RegActivity, so the found view is assigned without a cast.
    target.kaz = view;
    view = finder.findRequiredView(source, R.id.rus, "field 'rus'");
    target.rus = view;
    view = finder.findRequiredView(source, R.id.ukr, "field 'ukr'");
    target.ukr = view;
    view = finder.findRequiredView(source, R.id.eng, "field 'eng'");
    target.eng = view;
    view = finder.findRequiredView(source, R.id.kazText, "field 'kazText'");
    target.kazText = view;
    view = finder.findRequiredView(source, R.id.rusText, "field 'rusText'");
    target.rusText = view;
    view = finder.findRequiredView(source, R.id.ukrText, "field 'ukrText'");
    target.ukrText = view;
    view = finder.findRequiredView(source, R.id.engText, "field 'engText'");
    target.engText = view;
    view = finder.findRequiredView(source, R.id.kazImage, "field 'kazImage'");
    target.kazImage = view;
    view = finder.findRequiredView(source, R.id.rusImage, "field 'rusImage'");
    target.rusImage = view;
    view = finder.findRequiredView(source, R.id.ukrImage, "field 'ukrImage'");
    target.ukrImage = view;
    view = finder.findRequiredView(source, R.id.engImage, "field 'engImage'");
    target.engImage = view;
    view = finder.findRequiredView(source, R.id.langNext, "field 'langNext'");
    target.langNext = view;
    view = finder.findRequiredView(source, R.id.phoneLay, "field 'phoneLay'");
    target.phoneLay = finder.castView(view, R.id.phoneLay, "field 'phoneLay'");
    view = finder.findRequiredView(source, R.id.phone, "field 'phone'");
    // phone must be an EditText, because RegActivity reads its text and sets errors on it.
    target.phone = finder.castView(view, R.id.phone, "field 'phone'");
    view = finder.findRequiredView(source, R.id.phoneToolbar, "field 'phoneToolbar'");
    target.phoneToolbar = finder.castView(view, R.id.phoneToolbar, "field 'phoneToolbar'");
    view = finder.findRequiredView(source, R.id.countryCode, "field 'countryCode'");
    target.countryCode = finder.castView(view, R.id.countryCode, "field 'countryCode'");
    view = finder.findRequiredView(source, R.id.country, "field 'country'");
    target.country = finder.castView(view, R.id.country, "field 'country'");
    view = finder.findRequiredView(source, R.id.codeLay, "field 'codeLay'");
    target.codeLay = finder.castView(view, R.id.codeLay, "field 'codeLay'");
    view = finder.findRequiredView(source, R.id.code, "field 'code'");
    target.code = finder.castView(view, R.id.code, "field 'code'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progressBar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.codeToolbar, "field 'codeToolbar'");
    target.codeToolbar = finder.castView(view, R.id.codeToolbar, "field 'codeToolbar'");
  }

  /**
   * Clears the same fields that bind set; any use of these fields after unbind meets null.
   */
  @Override public void unbind(T target) {
    target.langLay = null;
    target.kaz = null;
    target.rus = null;
    target.ukr = null;
    target.eng = null;
    target.kazText = null;
    target.rusText = null;
    target.ukrText = null;
    target.engText = null;
    target.kazImage = null;
    target.rusImage = null;
    target.ukrImage = null;
    target.engImage = null;
    target.langNext = null;
    target.phoneLay = null;
    target.phone = null;
    target.phoneToolbar = null;
    target.countryCode = null;
    target.country = null;
    target.codeLay = null;
    target.code = null;
    target.progressBar = null;
    target.codeToolbar = null;
  }
}
