package com.eldanex.transfer;

import java.io.File;

import javax.xml.bind.annotation.XmlElement;

/**
 * One file in a transfer. When bound with JAXB, schemeFileId and schemeFileName are required and
 * may not be nil; the other fields are optional. Status starts as NOT_STARTED, and direction stays
 * null until set.
 */
public class TransferSchemeFileItem {

  /**
   * Transfer scheme specific file id.
   */
  @XmlElement(required=true, nillable=false)
  private String schemeFileId;

  /**
   * Directory of the file on the transfer scheme.
   */
  private String schemeDirectory;

  /**
   * Name of the file on the transfer scheme.
   */
  @XmlElement(required=true, nillable=false)
  private String schemeFileName;

  /**
   * The file to be transferred which exists on the local file system.
   */
  private File localFile;

  /**
   * Also carried by ProgressEvent, so listeners can tell uploads from downloads.
   */
  public enum TRANSFER_DIRECTION {

    UPLOAD,
    DOWNLOAD;
  }

  /**
   * Per-file state. StatusEvent.TRANSFER_STATUS carries the session-level result.
   */
  public enum TRANSFER_STATUS {

    NOT_STARTED,
    IN_PROGRESS,
    FAILED,
    COMPLETED;
  }

  /**
   * Status of the transfer.
   */
  private TRANSFER_STATUS transferStatus = TRANSFER_STATUS.NOT_STARTED;

  /**
   * The direction of transfer upload or download
   */
  private TRANSFER_DIRECTION transferDirection;

  /**
   * @return the schemeFileName
   */
  public String getSchemeFileName() {
    return schemeFileName;
  }

  /**
   * @param schemeFileName the schemeFileName to set
   */
  public void setSchemeFileName(String schemeFileName) {
    this.schemeFileName = schemeFileName;
  }

  /**
   * @return the localFile
   */
  public File getLocalFile() {
    return localFile;
  }

  /**
   * @param localFile the localFile to set
   */
  public void setLocalFile(File localFile) {
    this.localFile = localFile;
  }

  /**
   * @return the transferStatus
   */
  public TRANSFER_STATUS getTransferStatus() {
    return transferStatus;
  }

  /**
   * @param transferStatus the transferStatus to set
   */
  public void setTransferStatus(TRANSFER_STATUS transferStatus) {
    this.transferStatus = transferStatus;
  }

  /**
   * @return the transferDirection
   */
  public TRANSFER_DIRECTION getTransferDirection() {
    return transferDirection;
  }

  /**
   * @param transferDirection the transferDirection to set
   */
  public void setTransferDirection(TRANSFER_DIRECTION transferDirection) {
    this.transferDirection = transferDirection;
  }

  /**
   * @return the schemeFileId
   */
  public String getSchemeFileId() {
    return schemeFileId;
  }

  /**
   * @param schemeFileId the schemeFileId to set
   */
  public void setSchemeFileId(String schemeFileId) {
    this.schemeFileId = schemeFileId;
  }


  /**
   * @return the schemeDirectory
   */
  public String getSchemeDirectory() {
    return schemeDirectory;
  }


  /**
   * @param schemeDirectory the schemeDirectory to set
   */
  public void setSchemeDirectory(String schemeDirectory) {
    this.schemeDirectory = schemeDirectory;
  }
}
