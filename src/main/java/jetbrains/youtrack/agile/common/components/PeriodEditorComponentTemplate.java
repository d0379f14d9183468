/*
 * Renders a period field as an HTML link that opens a client-side inline editor when clicked. The
 * nested builder writes each setting straight into the template's fields, and build casts the
 * builder's template back and calls init. render hands the superclass an IRenderable that calls
 * doRenderPeriodEditorComponent. The link text is emptyValueText when value equals it, and
 * presentation otherwise.
 */
package jetbrains.youtrack.agile.common.components;

import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class PeriodEditorComponentTemplate extends NameComponentTemplate {
  private String title;
  private String presentation;
  private String value;
  private String onSave;
  private String emptyValueText;
  private String cssClass;

  protected PeriodEditorComponentTemplate() {
  }

  protected void init(final PeriodEditorComponentBuilder builder) {
    super.init(builder);
  }

  private void doRenderPeriodEditorComponent(final @NotNull
                                             TemplateBuilderContext builderContext, final @Nullable
                                             IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<a title=\"");
    builderContext.append(HtmlStringUtil.html(this.title));
    builderContext.append("\"");
    // When no class is given, a fixed default class is used, so the link always carries a class
    // attribute.
    if (this.cssClass != null) {
      builderContext.append(" class=\"");
      builderContext.append(HtmlStringUtil.html(this.cssClass));
      builderContext.append("\"");
    } else {
      builderContext.append(" class=\"cui-inline-editor-link-default\"");
    }
    builderContext.append(" onclick=\"charisma.SimpleComponentSupport.showInlineEditor(this, '");
    // emptyValueText sits inside a single-quoted JavaScript argument, so it goes through
    // JsStringUtil.stringLiteral rather than HTML escaping. The format hint passed next is a fixed
    // literal.
    builderContext.append(JsStringUtil.stringLiteral(this.emptyValueText));
    builderContext.append("', 'Wrong format. Ex.: 2w1d4h45m');\" data-onsave=\"");
    // onSave and the current value travel to the client as HTML-escaped data- attributes. The
    // onclick script reads them from the element.
    builderContext.append(HtmlStringUtil.html(this.onSave));
    builderContext.append("\" data-value=\"");
    builderContext.append(HtmlStringUtil.html(this.value));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // value must be non-null here, or equals throws. When value matches the empty-value text, that
    // text is shown instead of the presentation, so an unset field shows its placeholder.
    if (this.value.equals(this.emptyValueText)) {
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(this.emptyValueText));
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(this.presentation));
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(final @NotNull TemplateBuilderContext __parent__, final @Nullable IRenderable __builder__) {
    // The wrapper ignores its own child argument and forwards the outer __builder__ as the
    // inheritor. doRenderPeriodEditorComponent does not read it.
    super.render(__parent__, new IRenderable() {
      public void render(TemplateBuilderContext _context_, IRenderable _child_) {
        PeriodEditorComponentTemplate.this.doRenderPeriodEditorComponent(_context_, __builder__);
      }
    });
  }

  /**
   * builder must be a PeriodEditorComponentBuilder whose template is a
   * PeriodEditorComponentTemplate. Otherwise either cast throws ClassCastException.
   */
  public static PeriodEditorComponentTemplate build(BaseTemplate.Builder builder) {
    PeriodEditorComponentTemplate template = (PeriodEditorComponentTemplate) builder.template;
    template.init((PeriodEditorComponentBuilder) builder);
    return template;
  }


  /**
   * Each setter stores its argument on the template and returns this for chaining. A setter that
   * is never called leaves its field null.
   */
  public static class PeriodEditorComponentBuilder extends NameComponentTemplate.NameComponentBuilder {
    protected PeriodEditorComponentBuilder(PeriodEditorComponentTemplate t) {
      super(t);
    }

    public PeriodEditorComponentBuilder title(String value) {
      ((PeriodEditorComponentTemplate) template).title = value;
      return this;
    }

    public PeriodEditorComponentBuilder presentation(String value) {
      ((PeriodEditorComponentTemplate) template).presentation = value;
      return this;
    }

    public PeriodEditorComponentBuilder value(String value) {
      ((PeriodEditorComponentTemplate) template).value = value;
      return this;
    }

    public PeriodEditorComponentBuilder onSave(String value) {
      ((PeriodEditorComponentTemplate) template).onSave = value;
      return this;
    }

    public PeriodEditorComponentBuilder emptyValueText(String value) {
      ((PeriodEditorComponentTemplate) template).emptyValueText = value;
      return this;
    }

    public PeriodEditorComponentBuilder cssClass(String value) {
      ((PeriodEditorComponentTemplate) template).cssClass = value;
      return this;
    }


    /**
     * Creates a fresh template paired with its builder, so each create call configures a separate
     * instance.
     */
    public static PeriodEditorComponentBuilder create() {
      return new PeriodEditorComponentBuilder(new PeriodEditorComponentTemplate());
    }
  }
}
