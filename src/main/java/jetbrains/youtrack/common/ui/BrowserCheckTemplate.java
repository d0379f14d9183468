/*
 * Emits browser warnings for a page: a noscript message for visitors with scripts off, and an
 * unsupported-browser message for Internet Explorer below version 9. The browser and its version
 * come from UserAgentUtil at render time; the template takes no parameters.
 */
package jetbrains.youtrack.common.ui;

import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Warns when scripts are off, and in Internet Explorer before 9, which the pages don't support.
 */
public class BrowserCheckTemplate extends BaseTemplate {
  protected BrowserCheckTemplate() {
  }

  protected void init(BrowserCheckTemplate.BrowserCheckBuilder builder) {
    super.init(builder);
  }

  private void doRenderBrowserCheck(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    // The noscript block is written on every render; browsers with scripts on don't display its
    // content.
    builderContext.append("<noscript><div class=\"sb-browser-check\">The page needs JavaScript. Turn it on in your browser.</div></noscript>");
    builderContext.appendNewLine();
    // Because of the short-circuit &&, the version is parsed only once the browser is known to be
    // Internet Explorer. "8.0" parses to 8.0 and shows the warning, while "9.0" does not. A
    // version string that is not a number makes parseFloat throw NumberFormatException.
    if (UserAgentUtil.getUserBrowser() == UserBrowser.INTERNET_EXPLORER && Float.parseFloat(UserAgentUtil.getKnownBrowserVersion()) < 9) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"sb-browser-check\">Your browser is not supported. Use Internet Explorer 9 or later, or another browser.</div>");
      builderContext.appendNewLine();
    }
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        BrowserCheckTemplate.this.doRenderBrowserCheck(builderContext, callback);
      }
    });
  }

  public static BrowserCheckTemplate build(BaseTemplate.Builder builder) {
    BrowserCheckTemplate template = (BrowserCheckTemplate) builder.template;
    template.init((BrowserCheckTemplate.BrowserCheckBuilder) builder);
    return template;
  }

  public static class BrowserCheckBuilder extends BaseTemplate.Builder {
    protected BrowserCheckBuilder(BrowserCheckTemplate template) {
      super(template);
    }

    public static BrowserCheckTemplate.BrowserCheckBuilder create() {
      return new BrowserCheckTemplate.BrowserCheckBuilder(new BrowserCheckTemplate());
    }
  }
}
