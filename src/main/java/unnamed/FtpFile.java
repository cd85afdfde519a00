package unnamed;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.jclouds.blobstore.domain.StorageMetadata;

/**
 * File system entry for an FTP or S3 site.
 *
 * Paths of these entries always use '/' as separator.
 */
public class FtpFile
  extends FileEntry
  implements
    Serializable
{
  private String name;            // File or folder name.
  private String rawListing;      // the raw listing line.
  private String group;           // group
  private String link;            // link target
  private Date modifiedDate;      // last modified date or null if not known.
  private String owner;           // owner user name
  private String permissions;     // file permissions

  private String pathTarget;      // path target, copied along with the type.

  public static final int UNKNOWN = -1;
  public static final int NOT_DETECTED = 0;
  public static final int FILE = 1;
  public static final int DIRECTORY = 2;
  public static final int BUCKET = 3;
  public static final int GS = 4;
  public static final int GLACIER = 5;
  public static final int MVS = 6;
  public static final int NETWARE = 7;
  public static final int OS400 = 8;

  /**
   * SimpleDateFormat is not thread-safe, so this shared instance must not be used from several
   * threads at once.
   */
  private static final SimpleDateFormat DATE_FORMAT_SHORT =
    new SimpleDateFormat("dd-MM-yyyy HH:mm");

  /**
   * Only the site id, path and type are written; names, sizes, dates and listing details are lost
   * and stay null or zero after reading.
   */
  private void writeObject(ObjectOutputStream out)
    throws IOException
  {
    out.writeObject(this.getSite().getOwner()); // save the site id
    out.writeObject(this.getPath());
    out.writeInt(this.type);
  }

  /**
   * Setup method for serialization. Resolves the site through the registry.
   * @param in input stream
   */
  private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException
  {
    // The read order must match writeObject exactly: site id, path, then type.
    String siteId = (String)in.readObject();
    String path = (String)in.readObject();
    int type = in.readInt();

    // The site must already be in the registry; if it is not, the next use of site throws
    // NullPointerException.
    FtpSite site = SiteRegistry.getInstance().getSite(siteId);
    this.resolved = true;
    this.site = site;
    this.path = normalizePath(path, site.getSeparator());
    // The int written by writeObject is narrowed back to short.
    this.type = (short)type;
  }

  /**
   * Link accessor.
   * @return the link value.
   */
  @Override
  public final String getLink()
  {
    return link;
  }

  /**
   * Setter for the Owner property.
   * @param owner new value to set.
   */
  public final void setOwner(String owner)
  {
    this.owner = owner;
  }

  /**
   * Owner accessor.
   * @return the Owner.
   */
  public final String getOwner()
  {
    return owner;
  }

  /**
   * Setter for the Permissions property.
   * @param permissions new value to set.
   */
  public final void setPermissions(String permissions)
  {
    this.permissions = permissions;
  }

  /**
   * Permissions accessor.
   * @return the Permissions value.
   */
  public final String getPermissions()
  {
    return permissions;
  }

  /**
   * Get the modification date.
   * @return the last modified date, if known.
   */
  @Override
  public final Date getModifiedDate()
  {
    return modifiedDate;
  }

  /**
   * Group accessor.
   * @return the group value.
   */
  @Override
  public final String getGroup()
  {
    return group;
  }

  /**
   * Get the size in bytes.
   * @return size in bytes.
   */
  @Override
  public final long getSize()
  {
    return size;
  }

  /**
   * Get the name.
   * @return The File name.
   */
  @Override
  public final String getName()
  {
    return name != null ? name : baseName(path);
  }

  /**
   * Accessor for the raw listing.
   * A single leading space is stripped from the returned value.
   *
   * @return the raw listing.
   */
  public final String getRawListing()
  {
    if ((rawListing != null) && rawListing.startsWith(" "))
    {
      return rawListing.substring(1);
    }
    return rawListing;
  }

  /**
   * Link target setter.
   * @param link new value to set.
   */
  public final void setLink(String link)
  {
    this.link = link;
  }

  /**
   * Set as an S3 bucket.
   *
   * @param value the value to set.
   */
  public final void markAsBucket(boolean value)
  {
    // false leaves the type unchanged; it does not clear a bucket mark.
    if (value)
    {
      type = BUCKET;
    }
  }

  /**
   * Set the raw listing.
   *
   * @param rawListing the raw listing to set.
   */
  public final void setRawListing(String rawListing)
  {
    this.rawListing = rawListing;
  }

  /**
   * Set the group name.
   *
   * @param group the computed group name.
   */
  public final void setGroup(String group)
  {
    this.group = group;
  }

  /**
   * Set the name.
   *
   * @param name the computed server-relative name.
   */
  public final void setName(String name)
  {
    this.name = name;
  }

  /**
   * Set the type.
   *
   * @param type the file type.
   */
  public final void setType(short type)
  {
    this.type = type;
  }

  /**
   * Type accessor.
   *
   * @return the type value.
   */
  public final short getType()
  {
    return type;
  }

  /**
   * Set the file size in bytes.
   *
   * @param size the size value.
   */
  public final void setSize(long size)
  {
    this.size = size;
  }

  /**
   * Create a new FtpFile for a given site.
   *
   * @param site FtpSite
   */
  private FtpFile(FtpSite site)
  {
    // this() marks the entry resolved before the site is assigned.
    this();
    if (site == null)
    {
      log.error("#13 Site is null in FtpFilex's constructor!");
    }
    this.site = site; // use direct.
  }

  /**
   * Constructor for internal use. We assume resolved as path data is always
   * assigned locally.
   */
  protected FtpFile()
  {
    resolved = true;
  }

  /**
   * Create an instance of a FtpFile for a given FtpSite and path.
   *
   * @param site the parent site.
   * @param path the path.
   */
  private FtpFile(FtpSite site, String path)
  {
    this(site);
    this.site = site;
    this.path = path;
  }

  /**
   * Gets FtpFile instance for a url.
   *
   * @param url the FTP/FTPS URL.
   * @return the FtpFile instance or null if unable to resolve.
   */
  public static FtpFile fromUrl(String url)
  {
    // The site created here is a placeholder that parseUrl is expected to fill from the URL.
    FtpFile rc = new FtpFile();
    rc.setSite(new FtpSite());
    if (!rc.parseUrl(url, "ftp://"))
    {
      return null;
    }

    return rc;
  }

  /**
   * Copy method - copies transferable properties to this instance.
   * @param that the object to copy from.
   */
  public final void copyFrom(FtpFile that) // just copy basic transferable data.
  {
    // Only type, path target, size and date are copied; the path, site and name are left
    // unchanged.
    this.type = that.type;
    this.pathTarget = that.pathTarget;
    this.size = that.size;
    this.modifiedDate = that.modifiedDate;
  }

  /**
   * Resolve an existing parent and relative path to a full path
   *
   * @param parent the parent entry
   * @param relative the path to resolve
   * @return the resolved entry.
   */
  public static FtpFile resolveRelative(FtpFile parent, String relative)
  {
    // The new entry shares the parent's site.
    FtpFile rc = new FtpFile((FtpSite)parent.site);

    /**
     * Convert '\' separators to '/'.
     */
    relative = relative.replace('\\', '/');

    // Backslashes are replaced first, so "a\\b" joins as "a/b". An empty relative path is
    // normalized alone and does not inherit the parent path.
    if (StringUtil.isEmpty(relative))
    {
      rc.path = normalizePath(relative, "/");
    }
    else
    {
      rc.path = normalizePath(
        combinePath(parent.getPath(), relative, '/'), "/");
    }

    // if we couldn't resolve the path then fall back to the root.

    if (rc.path == null)
    {
      // A path that normalizePath could not resolve falls back to the root, so path is never null
      // on return.
      rc.path = "/";
    }

    return rc;
  }

  /**
   * Create an instance of a child entry from data returned from the server.
   *
   * @param type the file type
   * @param pathTarget the path target.
   * @param path the server-relative path.
   * @param size the file size.
   * @param date the modification date, if one was returned by the
   * server.
   */
  public static FtpFile create(short type, String pathTarget, String path, long size, Date date)
  {
    // No site is set here; attachToParent supplies it later.
    FtpFile rc = new FtpFile();
    rc.type = type;
    rc.path = path;
    rc.pathTarget = pathTarget;
    rc.size = size;
    rc.modifiedDate = date;
    return rc;
  }

  /**
   * Takes the site from the parent when no site is set yet, and combines
   * the parent's path with this path unless it already starts with the
   * site separator.
   * @param parent the parent that paths need to be combined with.
   */
  public final void attachToParent(FtpFile parent)
  {
    // An entry that already has a site is left alone, so attaching it twice never combines the
    // path twice.
    if (site != null)
    {
      return; // already determined.
    }

    if (parent != null)
    {
      this.setSite(parent.getSite());
      // Assumes path is non-null. A path that starts with the separator is absolute and is kept
      // unchanged.
      if (!path.startsWith(parent.getSite().getSeparator()))
      {
        this.path = combinePath(parent.getPath(), this.path, '/');
      }
    }
    else
    {
      System.out.println("Null Directory");
    }
  }

  /**
   * Create an instance for an existing FtpSite object and a path.
   *
   * @param site the parent site.
   * @param path the server-relative path.
   * @return the entry.
   */
  public static FtpFile forSite(FtpSite site, String path)
  {
    FtpFile rc = new FtpFile(site);
    rc.path = path;
    return rc;
  }

  /**
   * Return the root directory object for the site.
   *
   * @return the root entry.
   *
   */
  @Override
  public final FileEntry getRoot()
  {
    FtpFile root = new FtpFile((FtpSite)this.site);
    root.path = "/";
    root.type = FtpFile.DIRECTORY; // always directory
    return root;
  }

  /**
   * Get the separator string.
   * @return The slash character as a string.
   */
  @Override
  public final String getSeparatorString()
  {
    return "/";
  }

  /**
   * Get the separator character.
   * @return The slash character
   */
  @Override
  public final char getSeparatorChar()
  {
    return '/';
  }

  /**
   * Return the parent directory.
   *
   * Returns null if already at the root.<p>
   *
   * @return The FtpFile parent, typed as directory and carrying the
   * current path target.
   */
  @Override
  public final FileEntry getParentFile()
  {
    String path = getPath();

    // The root and a null path have no parent.
    if (path == null || this.path.equals("/"))
    {
      return null;
    }

    int pos = this.path.lastIndexOf('/');

    if (pos < 0)
    {
      return null;
    }

    // "/a" yields "/" and "/a/b" yields "/a".
    if (pos == 0) // root
    {
      path = "/";
    }
    else
    {
      path = this.path.substring(0, pos);
    }

    if (site == null)
    {
      DebugLog.print("******* Site is null in getParentFile, current path: " +
        this.path);
    }
    // A null site is only logged, so the parent is created without a site.
    FtpFile file = new FtpFile((FtpSite)this.site, path);
    file.type = FtpFile.DIRECTORY;
    file.pathTarget = this.pathTarget;
    return file;
  }

  /**
   * Check if we're a File.
   * @return true if a File.
   */
  @Override
  public final boolean isFile()
  {
    if (type == FILE)
    {
      return true;
    }
    return false;
  }

  /**
   * Check if we're a Folder.
   * @return true if a Folder.
   */
  @Override
  public final boolean isDirectory()
  {
    if (type == DIRECTORY)
    {
      return true;
    }
    return false;
  }

  /**
   * Check if we're an S3 bucket.
   * @return true if a S3 bucket.
   */
  @Override
  public final boolean isBucket()
  {
    if (type == BUCKET)
    {
      return true;
    }
    return false;
  }

  /**
   * Return the entries of this directory, from the listing cache when
   * allowed, otherwise from the session.
   *
   * @param bypassCache true to bypass the cache.
   * @param logging unused.
   * @param session The session to use for transfers.
   * @return the entries.
   * @throws UnsupportedOperationException if session is null.
   */
  public final FileEntry[] listFiles(
    boolean bypassCache,
    boolean logging,
    FtpSession session)
  {
    if (session == null)
    {
      throw new UnsupportedOperationException("Session is null.");
    }

    // forrefresh tells session.list whether this directory is the session's current working
    // directory.
    boolean forrefresh = this.getPath().equals(session.workingDirectory);

    // The cache is consulted only when bypassCache is false and the site has caching enabled; any
    // other combination always lists through the session.
    if (!bypassCache && ((FtpSite)getSite()).isCacheEnabled())
    {
      List data = ListingCache.getInstance().getCachedListing(this);

      if (data != null)
      {
        if (session.logger != null)
        {
          session.logger.info("---> LIST (cached)");
        }

        log.debug("Get Cached info in getDirectoryListing for directory " +
                          this.getPath());
        return (FileEntry[])data.toArray(new FileEntry[0]);
      }
    }

    return session.list(this, forrefresh);
  }

  /**
   * Rename the file.
   *
   * @param dst The new path.
   * @param session the session to rename with.
   * @return true if OK, false if an error occurred.
   * @throws NullPointerException if the session is null.
   * @throws FtpAbortException
   */
  @Override
  public final boolean renameTo(FileEntry dst, FtpSession session)
    throws FtpAbortException
  {
    if (dst == null)
    {
      log.error("New file name is null");
      return false;
    }

    if (!(dst instanceof FtpFile))
    {
      log.error("New file name is not FtpFilex!");
      return false;
    }

    boolean rc = true;

    FtpFile dstFile = (FtpFile)dst;

    try
    {
      // S3 and Cloud Files directories are renamed as key prefixes, so both paths get a trailing
      // separator; "a/x" becomes "a/x/".
      if (((FtpSite)getSite()).isRoot())
      {
        if (this.isDirectory())
        {
          String source = this.getPath();
          String destination = dstFile.getPath();

          if (!source.endsWith(site.getSeparator()))
          {
            source = source + site.getSeparator();
          }
          if (!destination.endsWith(site.getSeparator()))
          {
            destination = destination + site.getSeparator();
          }

          session.rename(source, destination);
        }
        else
        {
          session.rename(this.getPath(), dstFile.getPath());
        }
      }
      else
      {
        FileEntry currentParent = this.getParentFile();
        FileEntry newParent = dstFile.getParentFile();
        // Within the same parent directory a rename uses bare display names, which assumes the
        // session is in that directory. Across directories it uses full paths.
        if (((currentParent == null) && (newParent == null)) ||
            ((currentParent != null) && currentParent.equals(newParent)))
        {
          session.rename(this.getDisplayName(), dstFile.getDisplayName());
        }
        else
        {
          session.rename(this.getPath(), dstFile.getPath());
        }
      }
    }
    catch (IOException ex)
    {
      log.error(ex);
      rc = false;
    }
    catch (FtpException iex)
    {
      log.error(iex);
      rc = false;
    }
    return rc;
  }

  /**
   * Return an absolute path for the FtpFile: the site URL followed by the path.
   *
   * @param standardize unused.
   * @param useTarget unused.
   * @return the path computed from the current site and path.
   */
  @Override
  public final String getAbsolutePath(boolean standardize, boolean useTarget)
  {
    String rc = ((FtpSite)site).getUrl(false, true);

    if (path != null)
    {
      rc += path;
    }

    return rc;
  }

  /**
   * Walks the remote tree below this entry, retrying failed steps.
   *
   * @param cb callback to use.
   * @param depth current nesting level of this object.
   * @param context the context for the transfer.
   * @throws FtpAbortException if the op is aborted.
   */
  @Override
  public final void traverse(
    ListingOptions cb,
    int depth,
    TransferContext context)
    throws FtpAbortException
  {
    context.setCurrent(this);
    boolean invoked = false;

    int count = 0;

    // In pre-order the entry is processed before its children. An FtpException is reported
    // and not retried. An IOException waits and retries until retryConnect throws.
    if (cb.processesBeforeChildren())
    {
      for ( ;;count++)
      {
        boolean complete = true;
        try
        {
          cb.process(this, context);
          invoked = true;
          break;
        }
        catch (FtpException ex)
        {
          invoked = true;
          log.error(ex.getMessage(), ex);
          context.reportError(this, ex);
        }
        catch (IOException ioex) // retry after reconnect delay
        {
          complete = false;
          log.error(ioex.getMessage(), ioex);
          context.reportError(this, ioex);
          retryConnect(ioex.getMessage(), count, context);
        }

        if (complete)
        {
          break;
        }
      }
    }

    // depth counts the children's level, so getMaxDepth 1 processes this entry without descending.
    depth++;

    if (depth < cb.getMaxDepth() && this.isDirectory())
    {
      List cached = null;
      if (cb.useCache())
      {
        cached = ListingCache.getInstance().getCachedListing(this);
      }

      // Cached entries are traversed without a change of directory or contact with the server.
      if (cached != null)
      {
        for (int i = 0; i < cached.size(); i++)
        {
          FtpFile cachedFile = (FtpFile)cached.get(i);
          if (context.listener != null)
          {
            context.listener.enter(cachedFile);
          }
          cachedFile.traverse(cb, depth, context);
          if (context.listener != null)
          {
            context.listener.leave();
          }
        }
      }
      else
      {
        // A failure anywhere in the listing, or in any child's traversal, restarts the whole
        // listing, so children that already finished may be visited again. Only FtpAbortException
        // escapes the loop.
        for (count = 0;; count++)
        {
          boolean complete = true;
          try
          {
            context.setCurrent(this);
            if (context.session == null)
            {
              throw new FtpException("Session is null");
            }

            // change the directory to match the location of this file
            if (!this.changeDirectory(this.getPath(), context.session))
            {
              throw new FtpException("Failed to change to directory " +
                                         this.getPath());
            }

            FileEntry children[] = this.listFiles(false, true, context.session);
            if (children == null)
            {
              throw new FtpException("Failed to retrieve directory " +
                                         this.getPath());
            }

            for (int i = 0; i < children.length; i++)
            {
              FileEntry child = children[i];

              if (context.listener != null)
              {
                context.listener.enter(child);
              }
              child.traverse(cb, depth, context);
              if (context.listener != null)
              {
                context.listener.leave();
              }
            }
            break;
          }
          catch (FtpAbortException fex)
          {
            throw fex;
          }
          catch (Exception ex) // retry after reconnect delay
          {
            complete = false;
            log.error(ex.getMessage(), ex);
            context.reportError(this, ex);
            retryConnect(ex.getMessage(), count, context);
          }

          if (complete)
          {
            break;
          }
        }
      }
    }

    // The cache entry is dropped after the children have used it.
    if (cb.clearCache())
    {
      ListingCache.getInstance().removeFromCache(this);
    }

    // In post-order the entry is processed after its children.
    if (!invoked)
    {
      for (count = 0;; count++)
      {
        boolean complete = true;
        try
        {
          context.setCurrent(this);
          cb.process(this, context);
          break;
        }
        catch (FtpAbortException fex)
        {
          throw fex;
        }
        catch (Exception ex)
        {
          complete = false;
          context.reportError(this, ex);
          retryConnect(ex.getMessage(), count, context);
        }

        if (complete)
        {
          break;
        }
      }
    }
  }

  /**
   * Waits the configured reconnect delay before a retry.
   * @param cause the error message to log
   * @param count the number of attempts so far
   * @param context the context for the transfer.
   *
   * @throws FtpAbortException if the retry count is exceeded or the wait is interrupted
   */
  public final void retryConnect(String cause, int count, TransferContext context)
    throws FtpAbortException
  {
    try
    {
      FtpSite site = (FtpSite)this.getSite();
      if (site == null)
      {
        return;
      }

      // Once count reaches the site's maximum, the walk aborts. A missing site returns at once, so
      // those loops retry with no limit.
      if (count >= site.getMaxRetries())
      {
        throw new FtpAbortException("Retry count exceeded");
      }

      if (context.session != null)
      {
        if (context.session.logger != null)
        {
          context.session.logger.error(cause);
          context.session.logger.status("Reconnect in " +
                                  FtpConfig.getInstance().getRetryDelay() +
                                  " seconds");
        }
      }
      // The delay runs in one-second waits, and the current entry is refreshed each second.
      for (int i = 0; i < FtpConfig.getInstance().getRetryDelay(); i++)
      {
        context.setCurrent(this);
        synchronized (this)
        {
          this.wait(1000);
        }
      }
      context.setCurrent(this);
    }
    catch (InterruptedException ex)
    {
      Thread.currentThread().interrupt();
      throw new FtpAbortException("Retry interrupted");
    }
  }

  /**
   * Not supported for FTP entries.
   * @throws FtpAbortException
   */
  @Override
  public final boolean createNewFile()
    throws FtpAbortException
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  /**
   * Delete a directory entry (file or object).
   * @param session The session to use for transfers.
   * @return true if OK, false if failed.
   * @throws FtpAbortException if the session is no longer active.
   */
  @Override
  public final boolean delete(FtpSession session)
    throws FtpAbortException
  {
    if (session == null)
    {
      log.error("Session is null!");
      return false;
    }

    // An inactive session aborts the whole operation instead of returning false.
    if (!session.active)
    {
      throw new FtpAbortException("Delete canceled");
    }

    try
    {
      session.delete(this);
    }
    catch (IOException ioex)
    {
      log.error(ioex.getMessage());
      return false;
    }
    catch (FtpException iex)
    {
      log.error(iex.getMessage());
      return false;
    }

    return true;
  }

  /**
   * Invoke a file transfer operation. If the parent directory can't be
   * entered, it is handled first.
   *
   * @param options The options to use for the transfer.
   * @param session The transfer session.
   * @return true if OK, false if failed.
   * @throws UnsupportedOperationException if session is null.
   */
  @Override
  public final boolean transferTo(TransferOptions options, FtpSession session)
  {
    if (session == null)
    {
      throw new UnsupportedOperationException("Session is null.");
    }

    FtpFile parent = (FtpFile)getParentFile();

    // If the parent cannot be entered, it is transferred first and entry is retried; this recurses
    // up toward the root.
    if (parent != null && !parent.changeDirectory(parent.getPath(), session))
    {
      parent.transferTo(options, session);
      if (!parent.changeDirectory(parent.getPath(), session))
      {
        return false;
      }
    }

    if (session != null)
    {
      return session.transfer(this, options);
    }

    log.error("Session is null!");
    return false;
  }

  /**
   * Change the modified date.
   *
   * @param date The date & time to set
   * @return always true.
   */
  @Override
  public final boolean setModifiedDate(Date date)
  {
    this.modifiedDate = date;
    return true;
  }

  /**
   * Hash code of the path.
   *
   * @return the hash code value.
   */
  @Override
  public int hashCode()
  {
    // Entries with the same path share a hash code whatever their site. A null path throws.
    String entryPath = getPath();

    if (entryPath == null)
    {
      throw new InvalidPathException();
    }
    return entryPath.hashCode();
  }

  /**
   * Return a flag indicating that the remote entry can be read.
   *
   * @return always true.
   */
  @Override
  public final boolean canRead()
  {
    return true;
  }

  /**
   * Return a flag indicating that the remote entry can be written.
   *
   * @return always true.
   */
  @Override
  public final boolean canWrite()
  {
    return true;
  }

  /**
   * Change the active directory.
   * @param path the absolute or relative directory path
   * @param session The session to use for transfers.
   * @return true if OK, false if failed.
   * @throws UnsupportedOperationException if session is null.
   */
  public final boolean changeDirectory(
    String path,
    FtpSession session)
  {
    if (session == null)
    {
      throw new UnsupportedOperationException("Session is null.");
    }

    try
    {
      // The cached working directory lets a change to the same absolute path be skipped.
      if (path.startsWith(this.getSite().getSeparator()) &&
        path.equals(session.workingDirectory))
      {
        return true; // no change needed.
      }

      session.sendChangeDirectory(path);
      if (path.startsWith(this.getSite().getSeparator()))
      {
        session.workingDirectory = path; // absolute path already supplied!
      }
      else
      {
    	  // A relative path is appended to the cached working directory without normalization, so
    	  // ".." stays in the text.
    	  session.workingDirectory = (session.workingDirectory + this.getSite().getSeparator() + path);
      }
      return true;
    }
    catch (FtpException e)
    {
      log.warn(e);
    }
    catch (IOException e)
    {
      log.warn(e);
    }

    return false;
  }

  /**
   * Attempt to detect the type for this descriptor when it is not yet known.
   *
   * @param session the session to use for transfers.
   * @throws IOException if an I/O error occurs.
   * @throws FtpException if an FTP protocol error occurs.
   */
  public final void detectType(FtpSession session)
    throws IOException, FtpException
  {
    // NOT_DETECTED means not yet known; an entry set to any other value, including UNKNOWN, is
    // not probed.
    if (type != NOT_DETECTED)
    {
      return; // already done...
    }

    if (session == null)
    {
      throw new UnsupportedOperationException("Session is null.");
    }

    // We need to test Bucket type separately
    if(((FtpSite)getSite()).isS3())
    {
      String bucket = S3Paths.getBucketName(this.getPath());
      String objectPath = S3Paths.getKeyPath(this.getPath());

      // A path without a bucket name cannot be probed.
      if (bucket == null)
      {
        throw new FtpException("Bucket name is null in path " + this.getPath());
      }
      else if(objectPath != null)
      {
          // append a '/' to find folder details
          StorageMetadata objectDetails = null;
          try
          {
              // Only the key with a trailing '/' is checked, so an existing S3 file leaves type at
              // NOT_DETECTED.
              objectDetails = session.getBucketMetadata(this.getPath() + "/");
          }
          catch(IOException ioex)
          {
              log.error(ioex.getMessage());
              throw ioex;
          }
          catch(FtpException ex)
          {
              log.error(ex.getMessage());
              throw ex;
          }
          if (objectDetails != null) // found folder
          {
            type = FtpFile.DIRECTORY;
          }
    	  // Returns here so a key path never reaches the bucket lookup below.
    	  return;
      }
      
      // Bucket only: look up the bucket metadata
      StorageMetadata metadataInfo = session.getMetadata(this.getPath());
      if(metadataInfo!=null)
      {
        type = FtpFile.DIRECTORY;
      }
    }
    else
    {
      type = session.probeType(this.getPath());
    }
  }

  /**
   * Attempt to detect the type for this descriptor when it is not yet known.
   * For S3 objects, an object at the path makes it a file and an object at
   * the path with a trailing '/' makes it a folder.
   *
   * @param session the session to use for transfers.
   * @throws IOException if an I/O error occurs.
   * @throws FtpException if an FTP protocol error occurs.
   */
  public final void detectBucketType(FtpSession session)
    throws IOException, FtpException
  {
    if (type != NOT_DETECTED)
    {
      return; // already done...
    }

    if (session == null)
    {
      throw new UnsupportedOperationException("Session is null.");
    }

    if(((FtpSite)getSite()).isS3())
    {
      String bucketName = S3Paths.getBucketName(this.getPath());
      String objectPath = S3Paths.getKeyPath(this.getPath());

      if (bucketName == null)
      {
        throw new FtpException("Bucket name is null in path " + this.getPath());
      }
      else if(objectPath != null)
      {
          // Check if the path corresponds to an object (file)
          StorageMetadata metadata = null;
          try
          {
        	  // Any error in the file probe is logged and treated as "not found", so the folder
        	  // probe still runs.
        	  metadata = session.getBucketMetadata(this.getPath());
          }
          catch(Exception ex)
          {
              log.error(ex.getMessage());
          }
        
        // If no object found, look for a folder
        if(metadata==null)
        {
            try
            {                
                metadata = session.getBucketMetadata(this.getPath()+"/");
            }
            catch(IOException ioex)
            {
                log.error(ioex.getMessage());
                throw ioex;
            }
            catch(FtpException ex)
            {
                log.error(ex.getMessage());
                throw ex;
            }
            if (metadata != null) // found folder
            {
              type = FtpFile.DIRECTORY;
            }
        }
        else
        {
          // An object at the exact key marks a file.
          type = FtpFile.FILE;
        }
        return;
      }
      
      // Bucket only: look up the bucket metadata
      StorageMetadata metadataInfo = session.getMetadata(this.getPath());
      if(metadataInfo!=null)
      {
        type = FtpFile.DIRECTORY;
      }
    }
    else
    {
      type = session.probeType(this.getPath());
    }
  }

  /**
   * Tests if this file or folder exists, based on its known type.
   *
   * @return false if the type is not yet known, true for a file, folder or
   * bucket.
   */
  @Override
  public final boolean exists()
  {
    // Only a known file, folder or bucket type counts as existing; NOT_DETECTED and every other
    // value report false.
    if (type == NOT_DETECTED)
    {
      return false;
    }
    else if (type == DIRECTORY)
    {
      return true;
    }
    else if (type == FILE)
    {
      return true;
    }
    else if (type == BUCKET)
    {
      return true;
    }

    return false;
  }
}
