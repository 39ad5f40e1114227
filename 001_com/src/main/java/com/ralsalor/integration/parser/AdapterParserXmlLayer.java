/*
 * Drives adapter parsing. parseAdapter picks a validator by schema flavour and records its Status.
 * On success it wraps the model and asks the subclass to build the Adapter through buildAdapter.
 * Callers check the boolean result, then read getAdapter, getFailReason or getStatus, all of which
 * parseAdapter writes. The class also acts as a SAX ErrorHandler that turns errors into exceptions
 * and drops warnings.
 */
package com.ralsalor.integration.parser;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.status.Status;
import com.ralsalor.common.xml.StringReaderFactory;
import com.ralsalor.core.Messages;
import com.ralsalor.integration.model.Adapter;

import java.io.ByteArrayInputStream;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public abstract class AdapterParserXmlLayer implements ErrorHandler{
  /**
   * Set on every path where parseAdapter returns false; a successful parse does not touch it.
   */
  protected RuntimeException failReason;
  /**
   * Filled by parseAdapter just before buildAdapter runs; the subclass reads it to build the
   * adapter.
   */
  protected AdapterTypeWrapper adapterTypeWrapper;
  private Adapter adapter;
  private Status status;

  public boolean parseAdapter(String xml,long adapterFileDate) {
    try{
      // The raw XML is checked once as UTF-8 bytes to choose between the TP-aware validator and
      // the plain one; both branches then follow the same validate, wrap and build steps.
      if(AdapterTypeWrapper.isSchemaWithTP(new ByteArrayInputStream(xml.getBytes("UTF8")))){
        AdapterValidatorWithTP av = new AdapterValidatorWithTP();
        status = av.parse(new StringReaderFactory(xml), true);
        if (status.isError()) {
          setFailReason(new RuntimeException(status.getMessage()));
          return false;
        }else{
          adapterTypeWrapper = new AdapterTypeWrapper(av.getModel());
          adapter = buildAdapter(adapterFileDate);
          RalsalorServerLogger adapterParserLogger = new RalsalorServerLogger(AdapterParserXmlLayer.class, RalsalorLogger.MessagesBundles.CORE);
          // A TP-schema adapter still loads, but a warning naming it is logged.
          adapterParserLogger.warn("parseAdapter", Messages.logger.adapterNotUpgraded,
              adapter.getName());
          return true;
        }
     }else{
        AdapterValidator av = new AdapterValidator();
        status = av.parse(new StringReaderFactory(xml), true);
        if (status.isError()) {
            setFailReason(new RuntimeException(status.getMessage()));
            return false;
        }else{
          adapterTypeWrapper = new AdapterTypeWrapper(av.getModel());
          adapter = buildAdapter(adapterFileDate);
          return true;
        }
     }
    } catch (RuntimeException e) {
        // A RuntimeException from validation or buildAdapter is kept as is, while any other
        // Throwable, including errors, is wrapped; both paths fall through to return false.
        this.setFailReason(e);
    } catch (Throwable t) {
        this.setFailReason(new RuntimeException(t));
    }
    return false;
  }

  public AdapterTypeWrapper getAdapterType() {
      return this.adapterTypeWrapper;
  }

  public Adapter getAdapter() {
      return this.adapter;
  }

  /* (non-Javadoc)
   * @see org.xml.sax.ErrorHandler#error(org.xml.sax.SAXParseException)
   */
  public void error(SAXParseException exception) throws SAXException {
      // Rethrowing makes recoverable SAX errors fail the parse just as fatal ones do.
      throw exception;
  }

  /* (non-Javadoc)
   * @see org.xml.sax.ErrorHandler#fatalError(org.xml.sax.SAXParseException)
   */
  public void fatalError(SAXParseException exception) throws SAXException {
      throw exception;
  }

  /* (non-Javadoc)
   * @see org.xml.sax.ErrorHandler#warning(org.xml.sax.SAXParseException)
   */
  public void warning(SAXParseException exception) throws SAXException {
      // Ignore this parser warning.
  }
  /**
   * @return the failReason
   */
  public RuntimeException getFailReason() {
      return failReason;
  }

  /**
   * @param failReason the failReason to set
   */
  public void setFailReason(RuntimeException failReason) {
      this.failReason = failReason;
  }

  abstract Adapter buildAdapter(long adapterFileDate);

  public Status getStatus() {
    return status;
  }
}
