/*
 * Builds the transfer-queue view: a table over a TaskCallback model, a right-click menu and key
 * bindings that run a set of inner action classes, plus methods that enqueue, edit, save, load and
 * restore queue items. The constructor calls createQueueTable first, which creates the model,
 * hands it to the QueueManager (built while the model was still null) and returns the table that
 * the scroll pane then wraps. Each action keeps a reference to the enclosing panel, reads the
 * table's selected row indices and maps them straight onto queueModel.items by index, so selection
 * rows and list positions must stay in step. Start, pause and abort go through the QueueManager
 * and then call refreshActionStates so the start and pause actions follow the manager's state.
 * Queue files use three extensions: one for timestamped stores written by autoSaveQueue, one for
 * recovery stores and one for files the user picks in the load and save dialogs.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QueuePanel extends JPanel
{
  public static Log log = LogFactory.getLog(QueuePanel.class);
  /**
   * Extension of the stores autoSaveQueue writes when recovery is false; each gets a new
   * millisecond-based name that no existing file uses.
   */
  public static String QUEUE_STORE_POSTFIX = "cfq";
  /**
   * Extension of the recovery store, named from TaskCallback.timestamp(); a non-recovery auto-save
   * deletes the file with this name once its own store is written.
   */
  public static String QUEUE_RECOVERY_STORE_POSTFIX = "crq";
  /**
   * Extension set on the file filter in LoadQueueAction and SaveQueueAction.
   */
  public static String QUEUE_POSTFIX = "que";

  /**
   * Assigned in createQueueTable; the resize listener, the popup listener and every action read it
   * through the panel.
   */
  QueueTable queueTable = null;
  private JScrollPane tableScrollPane = null;
  public TaskCallback queueModel = null;
  /**
   * Field initializers run in order, so queueModel is still null when this manager is built;
   * createQueueTable assigns the real model to queueManager.queue before anything uses it.
   */
  public QueueManager queueManager = new QueueManager(queueModel);
  /**
   * Shared by every PopupMouseListener instance and filled once in the constructor.
   */
  JPopupMenu popupMenu = new JPopupMenu();

  public AbortTransferAction abortTransferAction = new AbortTransferAction();
  public ClearQueueAction clearQueueAction = new ClearQueueAction();
  public QueuePropertiesAction queuePropertiesAction = new QueuePropertiesAction();
  public AbortSelectedAction abortSelectedAction = new AbortSelectedAction();
  public DeleteAction deleteAction = new DeleteAction();
  public EditAction editAction = new EditAction();
  private ChangeGlacierTierAction changeTierAction = new ChangeGlacierTierAction();
  public DeleteAllFailedAction deleteAllFailedAction = new DeleteAllFailedAction();
  public MarkFailedAction markFailedAction = new MarkFailedAction();
  public ResetSelectionAction resetSelectionAction = new ResetSelectionAction();
  public ResetAllFailedAction resetAllFailedAction = new ResetAllFailedAction();
  public SelectAllAction selectAllAction = new SelectAllAction();
  public UnselectAllAction unselectAllAction = new UnselectAllAction();
  public InvertSelectionAction invertSelectionAction = new InvertSelectionAction();
  public SelectSameSourceSiteAction selectSameSourceSiteAction = new SelectSameSourceSiteAction();
  public SelectSameTargetSiteAction selectSameTargetSiteAction = new SelectSameTargetSiteAction();
  public MoveToBottomAction moveToBottomAction = new MoveToBottomAction();
  public MoveDownAction moveDownAction = new MoveDownAction();
  public MoveToTopAction moveToTopAction = new MoveToTopAction();
  public MoveUpAction moveUpAction = new MoveUpAction();
  public LoadQueueAction loadQueueAction = new LoadQueueAction();
  public PauseTransferAction pauseTransferAction = new PauseTransferAction();
  public RestoreQueueAction restoreQueueAction = new RestoreQueueAction();
  public SaveQueueAction saveQueueAction = new SaveQueueAction();
  public StartTransferAction startTransferAction = new StartTransferAction();
  public ScheduleAction scheduleAction = new ScheduleAction();
  
  JFrame parentFrame = null;

  /**
   * The parent frame is kept for centering dialogs and as the owner of the properties and
   * clear-queue dialogs.
   */
  public QueuePanel(JFrame parentFrame)
  {				
    this.parentFrame = parentFrame;
    // Must come before the JScrollPane is built, because it sets the queueTable field that the
    // scroll pane wraps.
    createQueueTable();
    this.tableScrollPane = new JScrollPane(queueTable);
    this.tableScrollPane.setComponentOrientation(SiteRegistry.getInstance().mainWindow()
		    	                                 .getComponentOrientation());
    // Paints the empty viewport area below the last row with the same color createQueueTable gives
    // the table.
    this.tableScrollPane.getViewport().setBackground(FtpConfig.getInstance().getTransferListColor());
    this.tableScrollPane.setBorder(null);
    
    // Captured so the anonymous listener can reach the table through the panel.
    final QueuePanel panel = this;
    
    //adjust the queue table columns when the parent window re-size.
    this.tableScrollPane.addComponentListener(
    	      new ComponentAdapter()
    	      {
                // Runs once: the listener removes itself at the end, so only the first resize
                // widens the column.
                public final void componentResized(ComponentEvent e)
                {
                  JScrollPane jsp = (JScrollPane)e.getComponent();
                  int currentWidth = jsp.getViewport().getSize().width;
                 
                  // if the preferred width of the table is lesser than the current
                  // size of the scrolling pane's viewport, then widen
                  // column 10 to account for the space.
                             
                  TableColumnModel tcm = panel.queueTable.getColumnModel();
                  // Column 10 takes all spare width; the column model must have at least 11
                  // columns or getColumn throws.
                  TableColumn lastCol = tcm.getColumn(10);
                  int totalWidth = panel.queueTable.getPreferredSize().width;              
                  // Example: viewport 900 pixels wide, table prefers 800, so column 10 grows by
                  // 100; if the table is already wider nothing changes and the scroll bar covers
                  // the excess.
                  if (totalWidth < currentWidth)
                  {
                    lastCol.setPreferredWidth(lastCol.getPreferredWidth()+
                    		                      (currentWidth - totalWidth));                   
                  }
                  
                  // remove ComponentListener.
                  jsp.removeComponentListener( this );
                }
              }); 
        
    //Create the popup menu.
    this.popupMenu.add(new JMenuItem(startTransferAction));
    this.popupMenu.add(new JMenuItem(pauseTransferAction));
    this.popupMenu.add(new JMenuItem(abortTransferAction));
    this.popupMenu.add(new JMenuItem(abortSelectedAction));
    
    this.popupMenu.add(new JMenuItem(scheduleAction));
    this.popupMenu.addSeparator();
    
    //Selection Menu
    JMenu selectionMenu = new JMenu(MessageTranslator.translate("Select") );
    // The submenus group selection, failed-item, move and queue-file actions; the same action
    // objects also serve the key bindings below, so enabling or disabling one affects both paths.
    this.popupMenu.add(selectionMenu);
    selectionMenu.add(new JMenuItem(selectAllAction));
    selectionMenu.add(new JMenuItem(unselectAllAction));
    selectionMenu.add(new JMenuItem(invertSelectionAction));
    selectionMenu.add(new JMenuItem(selectSameSourceSiteAction));
    selectionMenu.add(new JMenuItem(selectSameTargetSiteAction));
    
    //Failed Menu
    JMenu failMenu = new JMenu(MessageTranslator.translate("Failed") );
    this.popupMenu.add(failMenu);
    failMenu.add(new JMenuItem(resetSelectionAction));
    failMenu.addSeparator();    
    failMenu.add(new JMenuItem(resetAllFailedAction));
    failMenu.add(new JMenuItem(deleteAllFailedAction));
    failMenu.add(new JMenuItem(markFailedAction));  
    
    this.popupMenu.add(new JMenuItem(editAction));
    this.popupMenu.add(new JMenuItem(changeTierAction));
	  
    //Move Menu
    JMenu moveMenu = new JMenu(MessageTranslator.translate("Move") );
    this.popupMenu.add(moveMenu);
    moveMenu.add(new JMenuItem(moveUpAction));
    moveMenu.add(new JMenuItem(moveDownAction));
    moveMenu.add(new JMenuItem(moveToTopAction));
    moveMenu.add(new JMenuItem(moveToBottomAction));   
    this.popupMenu.add(new JMenuItem(deleteAction));  
    this.popupMenu.addSeparator();
    
    //Queue Manage
    JMenu managerMenu = new JMenu(MessageTranslator.translate("Manage_Queue"));
    this.popupMenu.add(managerMenu);
    managerMenu.add(new JMenuItem(restoreQueueAction));
    managerMenu.add(new JMenuItem(loadQueueAction));
    managerMenu.add(new JMenuItem(saveQueueAction));
    managerMenu.addSeparator();
    managerMenu.add(new JMenuItem(clearQueueAction));
    this.popupMenu.add(new JMenuItem(queuePropertiesAction));  
    
    // Create a mouse listener for the pop up menu on the table.
    final PopupMouseListener plistener = new PopupMouseListener();
    // Add the listener.  
    this.queueTable.addMouseListener(plistener);   
    // Also added to the scroll pane so a right click on the empty area below the rows still opens
    // the menu.
    this.tableScrollPane.addMouseListener(plistener);
      
    // bind keystrokes from table
    QueueAction.bind(this.queueTable, this.queuePropertiesAction);
    QueueAction.bind(this.queueTable, this.editAction);
    QueueAction.bind(this.queueTable, this.deleteAction);
    QueueAction.bind(this.queueTable, this.moveUpAction);
    QueueAction.bind(this.queueTable, this.moveDownAction);
    QueueAction.bind(this.queueTable, this.moveToTopAction);
    QueueAction.bind(this.queueTable, this.moveToBottomAction);
    QueueAction.bind(this.queueTable, this.restoreQueueAction);
    QueueAction.bind(this.queueTable, this.loadQueueAction);
    QueueAction.bind(this.queueTable, this.saveQueueAction);
    QueueAction.bind(this.queueTable, this.resetSelectionAction);
    QueueAction.bind(this.queueTable, this.markFailedAction);
    QueueAction.bind(this.queueTable, this.resetAllFailedAction);

    QueueAction.bind(this.queueTable, this.startTransferAction);
    QueueAction.bind(this.queueTable, this.pauseTransferAction);
    QueueAction.bind(this.queueTable, this.abortSelectedAction);
    
        
    this.setLayout(new BorderLayout());
    this.add(tableScrollPane, BorderLayout.CENTER);
  }
  
  /**
   * Checks the popup trigger on both press and release because Swing platforms differ on which of
   * the two events carries it.
   */
  final class PopupMouseListener extends MouseAdapter 
  {
    public final void mousePressed(MouseEvent e) 
    {
      showPopupIfTriggered(e);
    }

    public final void mouseReleased(MouseEvent e) 
    {
      showPopupIfTriggered(e);
    }

    private void showPopupIfTriggered(MouseEvent e) 
    {
      if (e.isPopupTrigger()) 
        popupMenu.show(e.getComponent(), e.getX(), e.getY());       
    }
  }

  /**
   * Feeds the value computed by each action's overriding isEnabled back into setEnabled, so the
   * stored enabled flag matches the queue manager's state after a start, pause or abort.
   */
  public final void refreshActionStates()
  {
    this.startTransferAction.setEnabled(this.startTransferAction.isEnabled());
    this.pauseTransferAction.setEnabled(this.pauseTransferAction.isEnabled());
  }
   
  // adds every item sharing a source (or target) site with the selection
  protected final void selectSameSite(boolean source)
  {
    // Selected row indices are used directly as positions in this list.
    List queue = this.queueModel.items;
      
    int[] selectedRows = queueTable.getSelectedRows();
      
    boolean selectionWithoutSite = false;
    Set sites = new HashSet();
      
    for (int i = 0; i < selectedRows.length; i++)
    {
      TransferJob item = (TransferJob)queue.get(selectedRows[i]);
      FileEntry entry = source ? item.sourceSite : item.targetSite;
      if (entry == null || entry.getSite() == null)
      {
    	selectionWithoutSite = true;
        continue;
      }    
       
      //加入到地址集
      sites.add(entry.getSite());
    }
      
    //if no remote file or sites, just exit
    if (!selectionWithoutSite && sites.size() == 0)
      return;
      
    ListSelectionModel selectionModel = queueTable.getSelectionModel();
      
    for (int i = 0; i < queue.size(); i++)
    {
      TransferJob item = (TransferJob)queue.get(i);
      FileEntry entry = source ? item.sourceSite : item.targetSite;
    if (entry == null || entry.getSite() == null)
      {
        if (selectionWithoutSite) 
          selectionModel.addSelectionInterval(i, i);
        
        continue;
      }    
       
      if (sites.contains(entry.getSite()))
        selectionModel.addSelectionInterval(i, i);
    }   
  }
  
  /**
   * An index outside the list, such as the -1 passed by EditAction or by a double click below the
   * last row, falls back to the current table selection. The gathered items must share one
   * direction and one extension type. A sync item is edited alone in an ItemEditDialog once
   * tryStart succeeds; a multipart child or checksum item can be redirected to its linked parent
   * job. Everything else opens an EnqueueDialog, shown only when it reports itself confirmed.
   */
  protected final void editItem(int index)
  {
    TaskCallback queue = this.queueModel;
    List items = queue.items;
      
    List selectedItems = new ArrayList();
    // The list is read under the model's lock so rows are copied out as one consistent snapshot;
    // the dialogs below run after the lock is released.
    synchronized (this.queueModel)
    {
      if (index < 0 || index >= items.size())
      {
        int[] selectedRows = queueTable.getSelectedRows();
            
        if ( selectedRows.length == 0 )
          return;
        for (int i = 0; i < selectedRows.length; i++)
        {
          // Stops at the first row past the end of the list but keeps the rows collected before
          // it.
          if ( selectedRows[ i ] >= items.size() )
          {
            log.error("selected row bigger than the queue size");
            break;
          }
          else
            selectedItems.add(items.get(selectedRows[i]));
        }
      }
      else
        selectedItems.add(items.get(index));
    }
      
    if (selectedItems.isEmpty())
      return;
    
    String error = null;
    TransferJob[] editItems = new TransferJob[selectedItems.size()];
    
    // The first item sets the direction and extension type the others are compared with.
    short direction = ((TransferJob)selectedItems.get(0)).getDirection();
    short extensionType = ((TransferJob)selectedItems.get(0)).extensionType;      
    for (int i = 0; i < editItems.length; i++)
    {
      editItems[i] = (TransferJob)selectedItems.get(i);
      if (direction != editItems[i].getDirection())
      {
        error = "Items cannot have different direction";
        break;
      }
      if (extensionType != editItems[i].extensionType)
      {
        error = "Items cannot have different extension type";
        break;
      }
    }
    if (direction == TransferJob.DIRECTION_SYNC)
    {
        // The current time is passed to tryStart; a false result means the item could not be taken
        // and it is reported as locked.
        Date now = new Date();
      if (editItems.length > 1)
        error = "Cannot edit multiple sync items";
      else
      {
        if (editItems[0].tryStart(false, now.getTime()))
        {
          ItemEditDialog editor = new ItemEditDialog(
          SiteRegistry.getInstance().mainFrame, (ItemSettings)editItems[0], false);
          editor.setVisible(true);
          return;
        }
        error = "The item is locked";
      }
     }
    // Only the first item is checked here; the mixed-type check above keeps the others of the same
    // extension type.
    if (editItems[0].extensionType == TransferJob.EXTENSION_MULTI_UPLOAD_CHILD ||
            editItems[0].extensionType == TransferJob.EXTENSION_COMPUTE_CHECKSUM)
        {
          if (editItems[0].taskId != null)
          {
            // The item's taskId is looked up in the queue's registry to reach the task whose
            // linked job is the item that is actually edited.
            TaskJob task = queue.registry.findTask(editItems[0].taskId);
            if (task != null)
            {
              if (task.linkedJob instanceof MultipartParentJob)
              {
                int result = JOptionPane.showConfirmDialog(SiteRegistry
                        .getInstance().mainFrame,
                    "This is a multipart upload part.\n" +
                            "Do you want to edit the main item?",
                            MessageTranslator.translate("Confirm"),
                        JOptionPane.YES_NO_CANCEL_OPTION);
                // Any answer but Yes, including Cancel or closing the dialog, ends the edit
                // without a message; Yes replaces the items being edited with the single parent
                // job.
                if (result != JOptionPane.YES_OPTION)
                  return;
                else
                  editItems = new TransferJob[]{task.linkedJob};
              }
              else
                error = "Reference Item is not a multipart upload parent item";
            }
            else
              error = "Task Item is null";
          }
          else
            error = "Task ID is null";
        }

    // Error texts are translation keys, so the shown message is the translated form.
    if (error != null)
    {
      JOptionPane.showMessageDialog(SiteRegistry.getInstance().mainFrame, 
    		                        MessageTranslator.translate(error));
    }
    else
    {
      EnqueueDialog dialog = new EnqueueDialog(
      SiteRegistry.getInstance().mainFrame, this, editItems, this.queueModel);
      if (dialog.confirmed)
      {
        DialogCentering.center(parentFrame, dialog);
        dialog.setVisible(true);
      }
    }
  }
  
  /**
   * The manager's state is updated before refreshActionStates reads it through the actions'
   * isEnabled.
   */
  public final void startQueue()
  {
    this.queueManager.start();
    this.refreshActionStates();
  }

  protected final void pauseQueue()
  {
    this.queueManager.pause();
    this.refreshActionStates();
  }

  protected final void abortQueue()
  {
    this.queueManager.abort(true);
    this.refreshActionStates();
  }
  
  /**
   * Runs the loader on its own thread, keyed by the same TaskCallback.timestamp() the recovery
   * store is named from. Its callback ignores the loaded file list and, when run, builds and shows
   * the restore dialog.
   */
  public final void restoreQueue(final boolean interactive)
  {
    new RestoreQueueDialog.LoaderThread(TaskCallback.timestamp(), new RestoreQueueDialog.LoadCallback()
    {
      public final void filesLoaded(List<FileEntry> files)
      {
      }

      public final void run()
      {
        // show the restore dialog centered on the main frame
        RestoreQueueDialog dialog = new RestoreQueueDialog(QueuePanel.this);
        // Centers the dialog in the main frame: a 1200-pixel frame and a 400-pixel dialog give an
        // offset of 400, added to the frame's own x position.
        int x = (SiteRegistry.getInstance().mainFrame.getWidth() - dialog.getWidth()) / 2;
        int y = (SiteRegistry.getInstance().mainFrame.getHeight() - dialog.getHeight()) / 2;
        dialog.setLocation(SiteRegistry.getInstance().mainFrame.getX() + x,
                           SiteRegistry.getInstance().mainFrame.getY() + y);
        dialog.setVisible(true);
      }
    }, interactive).start();
  }
  
  /**
   * Synchronized so that two saves cannot pick file names or write the store at the same time.
   * With recovery false it picks a new millisecond name that no existing file uses; with recovery
   * true it reuses the name from TaskCallback.timestamp(), so repeated recovery saves overwrite
   * one file. An empty queue writes nothing and deletes any file already at the chosen path.
   */
  public final synchronized void autoSaveQueue(boolean recovery)
  {
    FileEntry f = null;
    if (!recovery)
    {
      //create a filename for the queue.
      while (true)
      {
        // If a file with this millisecond already exists the loop simply tries again with a later
        // time.
        String fileName = String.valueOf(System.currentTimeMillis());
        f = FileEntry.fromFile(new File(AppPaths.getDataDir(), 
        		  fileName + "." + this.QUEUE_STORE_POSTFIX));
              
        // stop at a name that is not taken yet
        if (f == null || !f.exists())
          break;
      }
    }
    else //recovery
    {
      String fileName = String.valueOf(TaskCallback.timestamp());
      f = FileEntry.fromFile(new File(AppPaths.getDataDir(),
    		  fileName + "." + this.QUEUE_RECOVERY_STORE_POSTFIX));
    }
       
    // Only a non-empty queue is written; the failure branch logs the error and shows it in the
    // status panel when one exists, and the queue itself is left as it is.
    if (this.queueModel.getRowCount() > 0)
    {
      try
      {
        this.queueModel.saveTo( f );
        // the store written on exit holds the queue now, so this run's recovery file goes
        if (!recovery)
          new File(AppPaths.getDataDir(), TaskCallback.timestamp() + "." + QUEUE_RECOVERY_STORE_POSTFIX).delete();
      }
      catch (Exception e)
      {
        log.error("Queue auto-save error, " + e.getMessage(), e);
        if ( SiteRegistry.getInstance().getStatusPanel( (FolderHandle) null ) != null )
        	SiteRegistry.getInstance().getStatusPanel( (FolderHandle) null ).showError("Queue auto-save error, " + e.getMessage());
      }
    }
    else
    {
      // An empty queue leaves no store behind, so a later restore finds nothing stale at this
      // path.
      if (f.exists())
      {
        try 
        {
          f.delete();
        } 
        catch (FtpAbortException e) 
        {
          log.error(e);
        }
      }
    }
  }
  
  /**
   * A missing or unreadable file is shown in the status panel and logged; Refresher.refresh() runs
   * whether the load succeeded or not.
   */
  public final void loadQueue(final FileEntry file)
  {
    try
    {
      this.queueModel.loadFrom( file, true );
    }
    catch (FileNotFoundException e)
    {
    	SiteRegistry.getInstance().getStatusPanel( (FolderHandle) null ).showError( e.getMessage() );
      log.error(e);
    }
    catch (IOException e)
    {
    	SiteRegistry.getInstance().getStatusPanel( (FolderHandle) null ).showError( e.getMessage() );
      log.error(e);
    }
    
    Refresher.refresh();
  }
  
  /**
   * Method allows parent container to access queue table's scrole pane.
   * @return JScrollPane of queue table.
   */
  public final JScrollPane getTableScrollPane()
  {
    if (tableScrollPane != null) 
      return this.tableScrollPane;
    else 
      return null;
  }
  
  /**
   * Attached by createQueueTable; a left double click edits the row under the pointer.
   */
  public final class RowDoubleClickListener extends MouseAdapter
  {
    protected RowDoubleClickListener()
    {
    }

    public final void mouseClicked( MouseEvent e )
    {
      if (!SwingUtilities.isLeftMouseButton(e))
        return;
        
      // A count of 2 or more lets a triple click open the edit as well.
      if (e.getClickCount() >= 2)
      {
        // rowAtPoint returns -1 below the last row, and editItem then falls back to the current
        // selection.
        int row = queueTable.rowAtPoint(e.getPoint());
        editItem(row);
      }
    }
  }
  
  /**
   * Turns the chosen files into TransferJob items and adds them to the queue in one call. The
   * first file decides the kind of request: a local file to a remote root path is refused, and a
   * file from a bucket site hands the whole batch to RemoteFileModel.calculateRestore and returns
   * without adding anything here. For the rest each file gets a target name and a target entry
   * that depends on whether the target is remote, an archive or local.
   */
  public final void enqueueItems(final FileEntry files[], final FolderHandle sourceHost, 
          final FileEntry target, final FolderHandle targetHost, 
          final short owPolicy, final TransferSchedule schedule,
          boolean restoreSaveToDefaultFolder) throws FtpAbortException
  {
    if ( files == null || files.length == 0 ) 
      return;
    // Thrown as an unchecked exception with a translated message, so callers see it rather than a
    // status-panel error.
    if (!files[0].isRemote() && target.isRemote())
    {
      FtpSite site = (FtpSite)target.getSite();
      if (site.isRoot() && S3Paths.isRootPath(target.getPath()))
        throw new UnsupportedOperationException(
        MessageTranslator.translate("Upload to the root folder is not allowed."));
    }
   
    List added = new ArrayList(files.length);
    boolean hasArchiveTarget = false;
    
    boolean bucketRestore = false;
    if (files[0].isRemote())
    {
      FtpSite site = (FtpSite)files[0].getSite();
      bucketRestore = site.isBucket();
    }
  
    if (bucketRestore)
    {
      // sourceHost is cast to SessionTask here, so bucket restores require a session-backed
      // handle.
      RemoteFileModel.calculateRestore((SessionTask)sourceHost, Arrays.asList(files), files[0].getParent(),target,sourceHost,targetHost);
      return;
    }
    ArchiveRequest archiveRequest = new ArchiveRequest();
    // Prepared once from the first file and the target and shared by every job created below; its
    // isSameSide result feeds the name resolution.
    archiveRequest.prepare(files[0], target);
    for (int i = 0; i < files.length; i++)
    {
      //calculate the target name.
      String newName = SizeFormatter.resolveTargetName(files[i].getName(), files[i], target, 
                                          archiveRequest.isSameSide());
      // A null name skips just this file; the others are still enqueued.
      if (newName == null) 
        continue;
      
      FileEntry targetEntry = null;
      if (target.isRemote())
       targetEntry = FtpFile.resolveRelative((FtpFile)target, newName);
      else if (target.isArchive())
      {
        if (files[i].isRemote())
        {
          // A remote file cannot go into an archive; the flag makes the whole batch stop before
          // anything is added, even items already built for local files.
          hasArchiveTarget = true;
          continue;
        }
        else
          targetEntry = ArchiveFile.resolveEntry((ArchiveFile)target, newName, false);
      }
      else
        targetEntry = FileEntry.resolveChild(target, newName);
        
      TransferJob item = DialogCentering.createJob(files[i], sourceHost, targetEntry, targetHost, 
    		  archiveRequest);
      // Every job gets overwrite policy 0 here, whatever value the caller passed.
      item.overwritePolicy = 0;
      item.setSchedule(schedule);
      
      if (restoreSaveToDefaultFolder)
        item.setMove(restoreSaveToDefaultFolder);
      
      // Jobs with direction -1 are left out of the queue and of the count reported below.
      if (item.getDirection() != -1)
        added.add(item);
    }
    
    if (hasArchiveTarget)
    {
      String msg = "FTP download to the archive file is not allowed.";
      
      SiteRegistry.getInstance().getStatusPanel( (FolderHandle) null ).showError( msg );
      
      log.warn(msg);
      return;
    }
      
    // All items go to the model in a single call, so the status message count matches what was
    // added.
    this.queueModel.addItems(added.toArray());
    
    if ( SiteRegistry.getInstance().getStatusPanel( (FolderHandle) null ) != null )
    SiteRegistry.getInstance().getStatusPanel( (FolderHandle) null ).showInfo( "" + added.size() + " item(s) enqueued." );
  }
  
 
  
  /**
   * Builds the model, hands it to the QueueManager and configures the table: font and colors from
   * FtpConfig, no auto-resize, no grid, no column reordering. It then installs one shared renderer
   * and the preferred widths from SiteRegistry.QUEUE_COLUMN_WIDTHS. The width array needs at least
   * as many entries as queueColumnNames.
   */
  private JTable createQueueTable()
  {
    //create the queue list table.
    queueModel = new TaskCallback(this);
    // Replaces the null model the manager was built with; without this the manager has no queue to
    // work on.
    queueManager.queue = queueModel;
    queueTable = new QueueTable(queueModel);
    queueTable.setFont(FtpConfig.getInstance().getTableFont());
    queueTable.setBackground(FtpConfig.getInstance().getTransferListColor());
    queueTable.setComponentOrientation(SiteRegistry.getInstance().mainWindow()
        .getComponentOrientation());
    // Auto-resize is off so columns keep their preferred widths and the table scrolls sideways;
    // the one-time resize listener in the constructor fills spare width instead.
    queueTable.setAutoResizeMode( JTable.AUTO_RESIZE_OFF );
    queueTable.setShowGrid( false );
    DefaultListSelectionModel selectionModel = new DefaultListSelectionModel();
    queueTable.setSelectionModel( selectionModel );
    queueTable.setRowMargin( 0 );
        
    // set queue table cell renderer and column widths.
    TableColumnModel cmodel = queueTable.getColumnModel();     
   
    cmodel.setColumnMargin( 0 );
    TableColumn[] columns = new TableColumn[ SiteRegistry.queueColumnNames.length ];

    // An empty array, so the header listener is given a sorter with no sortable columns.
    int[] sortableColumns = new int[0];
    final ColumnSorter sorter = new ColumnSorter(sortableColumns);

    final JTableHeader header = queueTable.getTableHeader();
    header.setMinimumSize( new Dimension( 22, 10 ) );
    header.addMouseListener( new HeaderMouseListener( header, sorter ) );
    header.setReorderingAllowed( false );

    QueueCellRenderer renderer = new QueueCellRenderer( queueTable );
    
    //set default render
    for ( int i = 0; i < SiteRegistry.queueColumnNames.length; ++i )
      queueTable.setDefaultRenderer( queueTable.getModel().getColumnClass(i), renderer );
    //set columns.        
    for (int i = 0; i < SiteRegistry.queueColumnNames.length; i++)
    {
      columns[ i ] = cmodel.getColumn(i);
      columns[i].setPreferredWidth(SiteRegistry.QUEUE_COLUMN_WIDTHS[i]);
    }
    
    // repaint the table when it loses focus
    queueTable.addFocusListener( new FocusListener()
    {
      public final void focusGained( FocusEvent e )
      {
      // do nothing       
      }
    
      // Repainting on focus loss lets the renderer redraw the rows in their unfocused look.
      public final void focusLost( FocusEvent e )
      {
      queueTable.repaint();
      }
    } );
    
    queueTable.addMouseListener( new RowDoubleClickListener() );       
    
    return queueTable;
  }    
  
  public final class QueuePropertiesAction extends QueueAction 
  {
	  private QueuePanel queuePanel = QueuePanel.this;

	  protected QueuePropertiesAction() 
	  {
	      // The translated label gets a trailing ellipsis because the action opens a dialog.
	      super(MessageTranslator.translate("Queue Properties") + "...", null, null, 
	      new Integer(KeyEvent.VK_R), "queue_properties");
	  }

	  public final void actionPerformed(ActionEvent e) 
	  {
		  QueuePanel queuePanel = this.queuePanel;
		  QueuePropertiesDialog dialog = 
	      new QueuePropertiesDialog(queuePanel.parentFrame, true, queuePanel);
	      DialogCentering.center(queuePanel.parentFrame, dialog);
	      dialog.setVisible(true);
	  }
  }
  
  public final class AbortTransferAction extends QueueAction
  {
    private QueuePanel queuePanel = QueuePanel.this;

    protected AbortTransferAction()
    {
      super(MessageTranslator.translate("Abort Transfer"), 
      		SiteRegistry.abortIcon, 
      		MessageTranslator.translate("Abort the queue operation"), 
      		new Integer(KeyEvent.VK_B), 
      		"abort");
    }

    public final void actionPerformed(ActionEvent e)
    {
      // Passing true to abort goes through abortQueue, which then refreshes the start and pause
      // actions.
      this.queuePanel.abortQueue();
    }
  }
  
  public final class StartTransferAction extends QueueAction
  {
    private QueuePanel queuePanel = QueuePanel.this;
    
    protected StartTransferAction()
    {
      super(MessageTranslator.translate("Start Transfer"),
    		  SiteRegistry.startIcon, 
    		  MessageTranslator.translate("Start the queue transfer"), 
    		  new Integer(KeyEvent.VK_T), 
    		  "queue_start");
    }

    public final void actionPerformed(ActionEvent ev)
    {
      this.queuePanel.startQueue();
    }
    
    /**
     * Enabled only while the manager is paused or stopped, and disabled if there is no manager.
     */
    public final boolean isEnabled()
    {
      QueuePanel panel = this.queuePanel;
      if (panel.queueManager == null)
        return false;

      return panel.queueManager.state == QueueManager.STATE_PAUSED
          || panel.queueManager.state == QueueManager.STATE_STOPPED;
    }
  }
  
  public final class PauseTransferAction extends QueueAction
  {
    private QueuePanel queuePanel = QueuePanel.this;

    protected PauseTransferAction()
    {
      super(MessageTranslator.translate("Pause Transfer"),
    		  SiteRegistry.pauseIcon, 
    		  MessageTranslator.translate("Pause the queue after current item"), 
    		  new Integer(KeyEvent.VK_P), 
    		  "queue_pause");
    }

    public final void actionPerformed(ActionEvent ev)
    {
      this.queuePanel.pauseQueue();
    }

    /**
     * Enabled when the manager state or its status mode is running and the queue holds at least
     * one row; an empty queue keeps it disabled even while running.
     */
    public final boolean isEnabled()
    {
      if ((this.queuePanel.queueManager.state != QueueManager.STATE_RUNNING) && 
    	(this.queuePanel.queueManager.getStatus().mode != QueueManager.STATE_RUNNING))
        return false;

      if (this.queuePanel.queueModel.getRowCount() <= 0)
        return false;

      return true;
    }
  }
  
  public final class AbortSelectedAction extends QueueAction
  {
    private QueuePanel queuePanel = QueuePanel.this;
      
    protected AbortSelectedAction()
    {
      super(MessageTranslator.translate("Abort Selected"),
    		  SiteRegistry.abortIcon, 
    		  MessageTranslator.translate("Abort the selected transfer"), 
    		  new Integer(KeyEvent.VK_B), 
    		  "queue_item_abort");
    }

    /**
     * Collects the selected items first and then acts on each; only items that are running and in
     * transferring status are marked failed, and their worker, found by the item's thread index,
     * gets an abort request.
     */
    public final void actionPerformed(ActionEvent e)
    {                  
      TaskCallback queue = this.queuePanel.queueModel;
      List items = queue.items;
      
      int[] selectedRows = queuePanel.queueTable.getSelectedRows();
      
      Vector selectedItems = new Vector(selectedRows.length);
      if ( selectedRows.length == 0 )
        return;
      for (int i = 0; i < selectedRows.length; i++)
      {
        // Stops at the first row past the end of the list but keeps the items gathered before it.
        if (selectedRows[i] >= items.size())
        {
          log.error("selected row bigger than the queue size");
          break;
        }
        else
          selectedItems.add(items.get(selectedRows[i]));
      }   
      for (int i = 0; i < selectedItems.size(); i++)
      {
        TransferJob item = (TransferJob)selectedItems.get(i);
        if (item.isRunning())
        {
          if (item.status == TransferJob.STATUS_TRANSFERING)
          { 
            // The status is set to failed before the abort request so the item ends up failed
            // rather than queued again.
            item.status = TransferJob.STATUS_FAIL;   
            this.queuePanel.queueManager.updateItem(item.threadIndex, 
  	        		                                QueueManager.ABORT_ITEM, true);      
          }
        }
      }
    }

    /**
     * Always reports enabled, whatever the selection or queue state.
     */
    public final boolean isEnabled()
    {
      return true;
    }
  }  
  
  public final class DeleteAction extends QueueAction
  {
    private QueuePanel queuePanel = QueuePanel.this;
      
    protected DeleteAction()
    {
      super(MessageTranslator.translate("Delete"), 
    		  null,
    		  MessageTranslator.translate("Delete selected queue item"), 
    		  new Integer(KeyEvent.VK_DELETE), 
    		  "queue_item_delete");
    }

    /**
     * Asks for confirmation only when rows are selected.
     */
    public final void actionPerformed(ActionEvent e)
    {
      QueuePanel panel = this.queuePanel;
      
      int[] selected = panel.queueTable.getSelectedRows();       
           
     
      if ( selected.length > 0 )
      {
        int choice = JOptionPane.showConfirmDialog(panel, 
        		                                     MessageTranslator.translate("Do you want to delete the selected queue item(s)?"), 
        		                                     MessageTranslator.translate("Confirm Deletion"), 
        		                                     JOptionPane.YES_NO_OPTION,
        		                                     JOptionPane.WARNING_MESSAGE);

        // The selection is read again after the dialog, so the rows removed are the ones selected
        // at the moment Yes is chosen.
        if (choice == JOptionPane.YES_OPTION)
          panel.queueModel.removeItems(panel.queueTable.getSelectedRows());
      }    
    }
  }
  
  public final class EditAction extends QueueAction
  {
    private QueuePanel queuePanel = QueuePanel.this;
      
    protected EditAction()
    {
      super(MessageTranslator.translate("Edit"), 
    		  null,
    		  MessageTranslator.translate("Edit selected queue item"), 
    		  new Integer(KeyEvent.VK_E), 
    		  "queue_item_edit");
    }

    public final void actionPerformed(ActionEvent e)
    {
      // -1 makes editItem use the current table selection.
      this.queuePanel.editItem(-1);
    }
  } 
  
  public final class DeleteAllFailedAction extends QueueAction
  {
    private QueuePanel queuePanel = QueuePanel.this;
      
    protected DeleteAllFailedAction()
    {
      super(MessageTranslator.translate("Delete All Failed"), 
    	        null,
    	        null, 
    	        new Integer(KeyEvent.VK_C), 
    	        "queue_item_fail_delete_all");
    }

    public final void actionPerformed(ActionEvent e)
    {
      SiteRegistry registry = SiteRegistry.getInstance();
      // The confirmation is owned by the registry's main frame rather than this panel.
      int confirm = JOptionPane.showConfirmDialog(registry.mainFrame,
              MessageTranslator.translate("Are you sure to delete all"),
              MessageTranslator.translate("Confirm Delete"),
              JOptionPane.YES_NO_OPTION);
      if (confirm == JOptionPane.YES_OPTION)
        this.queuePanel.queueModel.removeItemsWithStatus(TransferJob.STATUS_FAIL);
    }
  } 
  
  public final class MarkFailedAction extends QueueAction
  {
    private QueuePanel queuePanel = QueuePanel.this;
      
    protected MarkFailedAction()
    {
      super(MessageTranslator.translate("Mark as Failed"), 
    		  null,
    		  null, 
    		  new Integer(KeyEvent.VK_M), 
    		  "queue_item_fail_mark");
    }

    public final void actionPerformed(ActionEvent e)
    {
    	// Passes queuing then failed, the reverse of the pair ResetSelectionAction passes, and
    	// only for the selected rows.
    	this.queuePanel.queueModel.changeStatus(this.queuePanel.queueTable.getSelectedRows(), 
    			                                TransferJob.STATUS_QUEUING, 
    			                                TransferJob.STATUS_FAIL);
    }
  } 
  
  public final class ResetAllFailedAction extends QueueAction
  {
    private QueuePanel queuePanel = QueuePanel.this;
      
    protected ResetAllFailedAction()
    {
      super(MessageTranslator.translate("Reset All Failed"), 
    	        null, 
    	        null,
    	        new Integer(KeyEvent.VK_A), 
    	        "queue_item_fail_reset_all");
    }

    public final void actionPerformed(ActionEvent e)
    {
      // Works on the whole queue, not just the selection.
      this.queuePanel.queueModel.changeAllStatus(TransferJob.STATUS_FAIL, TransferJob.STATUS_QUEUING);   
    }
  } 
  
  public final class ResetSelectionAction extends QueueAction
  {
    private QueuePanel queuePanel = QueuePanel.this;
      
    protected ResetSelectionAction()
    {
      super(MessageTranslator.translate("Reset Selection"), 
    	        null, 
    	        null,
    	        new Integer(KeyEvent.VK_T), 
    	        "queue_item_fail_reset");
    }

    public final void actionPerformed(ActionEvent e)
    {
      this.queuePanel.queueModel.changeStatus(this.queuePanel.queueTable.getSelectedRows(),
              TransferJob.STATUS_FAIL, 
    	      TransferJob.STATUS_QUEUING);
    }
  }
  
  public final class MoveUpAction extends QueueAction
  {
    private QueuePanel queuePanel = QueuePanel.this;
      
    protected MoveUpAction()
    {
      super(MessageTranslator.translate("Move Up"), 
    	        null, 
    	        null, 
    	        null, 
    	        "queue_item_move_up");
    }

    /**
     * Each move action passes its own mode code to moveItems: 0 here, 1 for down, 2 for top, 3 for
     * bottom.
     */
    public final void actionPerformed(ActionEvent e)
    {
      this.queuePanel.queueModel.moveItems(this.queuePanel.queueTable.getSelectedRows(), 
    		                                   0);
    }
  } 
  
  public final class MoveDownAction extends QueueAction
  {
    private QueuePanel queuePanel = QueuePanel.this;
      
    protected MoveDownAction()
    {
      super(MessageTranslator.translate("Move Down"), 
    	        null, 
    	        null, 
    	        null, 
    	        "queue_item_move_down");
    }

    public final void actionPerformed(ActionEvent e)
    {
      this.queuePanel.queueModel.moveItems(this.queuePanel.queueTable.getSelectedRows(),
    		                               1);
    }
  } 
  
  public final class MoveToTopAction extends QueueAction
  {
    private QueuePanel queuePanel = QueuePanel.this;
      
    protected MoveToTopAction()
    {
      super(MessageTranslator.translate("Move to Top"), 
    	        null, 
    	        null, 
    	        null, 
    	        "queue_item_move_top");
    }

    public final void actionPerformed(ActionEvent e)
    {
      this.queuePanel.queueModel.moveItems(this.queuePanel.queueTable.getSelectedRows(),
    		                               2);
    }
  }
  
  public final class MoveToBottomAction extends QueueAction
  {
    private QueuePanel queuePanel = QueuePanel.this;
      
    protected MoveToBottomAction()
    {
      super(MessageTranslator.translate("Move to Bottom"), 
    	        null, 
    	        null, 
    	        null, 
    	        "queue_item_move_bottom");
    }

    public final void actionPerformed(ActionEvent e)
    {
      this.queuePanel.queueModel.moveItems(this.queuePanel.queueTable.getSelectedRows(),
    		                               3);
    }
  }
  
  public final class RestoreQueueAction extends QueueAction
  {
    private QueuePanel queuePanel = QueuePanel.this;

    protected RestoreQueueAction()
    {
      super(MessageTranslator.translate("Restore Queue") + "...", 
      		  null, 
      		  null, 
      		  new Integer(KeyEvent.VK_R), 
      		  "queue_restore");
    }

    public final void actionPerformed(ActionEvent e)
    {
      // true runs the restore loader in interactive mode, as opposed to a non-interactive call of
      // restoreQueue.
      this.queuePanel.restoreQueue(true);
    }
  }
  
  public final class LoadQueueAction extends QueueAction
  {
    private QueuePanel queuePanel = QueuePanel.this;

    protected LoadQueueAction()
    {
      // Without a license the label carries the PRO prefix and isEnabled reports false.
      super(((LicenseInfo.instance().licensed) ? "" : MessageTranslator.PRO_PREFIX) + 
    		MessageTranslator.translate("Load Queue") + "...", 
    		null, 
    		null, 
    		new Integer(KeyEvent.VK_L), 
    		"queue_load");
    }

    public final void actionPerformed(ActionEvent e)
    {
      FileEntry f = null;
      FileChooser openDialog = new FileChooser();
      FileFilter filter = new FileFilter();
      openDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
      filter.setExtension(QUEUE_POSTFIX);
      filter.setDescription("Queue File");
      openDialog.addFilter(filter);
      int returnValue = openDialog.showOpenDialog(SiteRegistry.getInstance().mainFrame);
      // Nothing happens when the dialog is cancelled.
      if (returnValue == JFileChooser.APPROVE_OPTION)
      {
        f = FileEntry.fromFile(openDialog.getSelectedFile());
        this.queuePanel.loadQueue(f);
      }
    } 

    /**
     * Depends only on the license flag, not on the queue state.
     */
    public final boolean isEnabled()
    {
      return LicenseInfo.instance().licensed;
    }
  }
  
  public final class SaveQueueAction extends QueueAction
  {
    private QueuePanel queuePanel = QueuePanel.this;

    protected SaveQueueAction()
    {
      super(MessageTranslator.translate("Save Queue") + "...",
      		    null, 
      		    null, 
      		    new Integer(KeyEvent.VK_S),
      		    "queue_save");
    }

    public final void actionPerformed(ActionEvent e)
    {
      QueuePanel panel = this.queuePanel;
      
      FileChooser saveDialog = new FileChooser();
      FileFilter filter = new FileFilter();
      saveDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
      filter.setExtension(QUEUE_POSTFIX);
      filter.setDescription(MessageTranslator.translate("Queue File"));
      saveDialog.addFilter(filter);
      int returnValue = saveDialog
          .showSaveDialog(SiteRegistry.getInstance().mainFrame);
      FileEntry f;
      if (returnValue == JFileChooser.APPROVE_OPTION)
      {
        f = FileEntry.fromFile(saveDialog.getSelectedFile());
        // A new file is written straight away; an existing one only after the user confirms the
        // overwrite.
        if (!f.exists()
            || (JOptionPane.showConfirmDialog( panel, 
            		    MessageTranslator.translate("Overwrite the existing file") + "?",
                        MessageTranslator.translate("Overwrite Confirm"),
                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION))
        {
          try
          {
            // Errors are logged and shown in the status panel when one exists; the queue itself is
            // left as it is.
            panel.queueModel.saveTo(f);
          }
          catch (Exception e1)
          {
            QueuePanel.log.error("Queue Save error! " + e1.getMessage(), e1);
            if ( SiteRegistry.getInstance().getStatusPanel( (FolderHandle) null ) != null )
            	SiteRegistry.getInstance().getStatusPanel( (FolderHandle) null ).showError( e1.getMessage() );
          }
        }
      }
    }
  }
  
  public final class ClearQueueAction extends QueueAction
  {
    private QueuePanel queuePanel = QueuePanel.this;

    protected ClearQueueAction()
    {
      super(MessageTranslator.translate("Clear Queue") + "...", 
    		  null, 
    		  null, 
    		  new Integer(KeyEvent.VK_C),
    		  "queue_clear");
    }

    public final void actionPerformed(ActionEvent e)
    {
      QueuePanel panel = this.queuePanel;
      // An empty queue skips the confirmation and does nothing.
      if (panel.queueModel.getRowCount() > 0)
      {
        int result = JOptionPane.showConfirmDialog(panel.parentFrame,
        		                                      MessageTranslator.translate("Are_you_sure_to_clear_the_items"), 
        		                                      MessageTranslator.translate("Confirm_Clear"), 
        		                                      JOptionPane.YES_NO_OPTION);
        if (result == JOptionPane.YES_OPTION)
          panel.queueModel.clearAll();       
      }
    }
  }
  
  public final class ScheduleAction extends QueueAction
  {
    private QueuePanel queuePanel = QueuePanel.this;

    protected ScheduleAction()
    {
      super((LicenseInfo.instance().licensed ? "" : MessageTranslator.PRO_PREFIX) + 
      MessageTranslator.translate("Schedule"), 
      SiteRegistry.statusScheduledIcon, 
      null, 
      null,
      "queue_item_schedule");
    }

    /**
     * Requires a selection. The dialog opens with the first selected item's schedule and, on
     * accept, applies the chosen schedule to every selected item. If the manager is not running
     * the user is offered to start it.
     */
    public final void actionPerformed(ActionEvent e)
    {

      TaskCallback queue = this.queuePanel.queueModel;
      List items = queue.items;
        
      int[] selectedRows = queuePanel.queueTable.getSelectedRows();
      List selectedItems = new ArrayList(selectedRows.length);
      
      if ( selectedRows.length == 0 )
      {
        JOptionPane.showMessageDialog(SiteRegistry.getInstance().mainFrame, 
        		                                MessageTranslator
        		                                .translate("Please select some queue items first") + "!");
        return;
      }
      for (int i = 0; i < selectedRows.length; i++)
      {
        if (selectedRows[i] >= items.size())
        {
          log.error("selected row bigger than the queue size");
          break;
        }
        else
          selectedItems.add(items.get(selectedRows[i]));
      }     
      // Empty only when the first selected row was already past the end of the list.
      if (selectedItems.size() == 0)
        return;      
      
      ScheduleDialog dialog = new ScheduleDialog(SiteRegistry.getInstance().mainFrame,
       		                                       ((TransferJob)selectedItems.get(0)).getSchedule());
      dialog.setVisible(true);
      if (dialog.accepted)
      {
    	  for (int i = 0; i < selectedItems.size(); i++)
    	  {
    	    TransferJob item = (TransferJob)selectedItems.get(i);
        	item.setSchedule(dialog.schedule);
    	  }      
    	  // Uses the panel registered in SiteRegistry, not the panel this action belongs to, for
    	  // the start check and the start call.
    	  QueueManager qm = SiteRegistry.getInstance().queuePanel.queueManager;
    	  if ((qm.state != QueueManager.STATE_RUNNING) &&    //queue not started
    	    JOptionPane.showConfirmDialog(queuePanel, 
    	    		 MessageTranslator.translate("Do you want to start the queue transfer to enable scheduling?"),
    		      MessageTranslator.translate("Start Transfer"),
    		      JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION )
    	  {
    	    SiteRegistry.getInstance().queuePanel.queueManager.start();
    	  }
      }
      
       
    }
    public final boolean isEnabled()
    {
      return LicenseInfo.instance().licensed;
    }
  }
  
  public final class SelectAllAction extends QueueAction
  {
    private QueuePanel queuePanel = QueuePanel.this;
      
    protected SelectAllAction()
    {
      super(MessageTranslator.translate("Select All"), 
    	        null, 
    	        MessageTranslator.translate("Select All"),
    	        null, 
    	        "queue_item_selection_select_all");
    }

    /**
     * Adds the range from row 0 to the last row; rows selected before stay selected.
     */
    public final void actionPerformed(ActionEvent e)
    {
      this.queuePanel.queueTable.getSelectionModel()
    	      .addSelectionInterval( 0, this.queuePanel.queueTable.getModel().getRowCount()-1 );
    }
  }
  
  public final class UnselectAllAction extends QueueAction
  {
    private QueuePanel queuePanel = QueuePanel.this;
      
    protected UnselectAllAction()
    {
      super(MessageTranslator.translate("Unselect All"), 
    	        null, 
    	        MessageTranslator.translate("Unselect All"), 
    	        null, 
    	        "queue_item_selection_unselect_all");
    }

    public final void actionPerformed(ActionEvent e)
    {
      this.queuePanel.queueTable.getSelectionModel()
                .removeSelectionInterval( 0,
                      this.queuePanel.queueTable.getModel().getRowCount()-1 );
    }
  }
  
  public final class InvertSelectionAction extends QueueAction
  {
    private QueuePanel queuePanel = QueuePanel.this;
      
    protected InvertSelectionAction()
    {
      super(MessageTranslator.translate("Invert Selection"), 
    	        null, 
    	        MessageTranslator.translate("Invert Selection"), 
    	        null, 
    	        "queue_item_selection_invert_selection");
    }

    /**
     * The selection is copied before selecting everything and then those rows are removed again.
     * Example: five rows with 1 and 3 selected end up with 0, 2 and 4 selected.
     */
    public final void actionPerformed(ActionEvent e)
    {
      int[] selected = this.queuePanel.queueTable.getSelectedRows();
      ListSelectionModel selectionModel = this.queuePanel.queueTable.getSelectionModel();

      selectionModel.addSelectionInterval( 0,
              this.queuePanel.queueTable.getModel().getRowCount()-1 );  
       
      for (int i = 0; i < selected.length; i++)
      {
    	  selectionModel.removeSelectionInterval( selected[ i ] , selected[ i ]  );   
      }
    }
  }
  
  public final class SelectSameSourceSiteAction extends QueueAction
  {
    private QueuePanel queuePanel = QueuePanel.this;
      
    protected SelectSameSourceSiteAction()
    {
      super(MessageTranslator.translate("Select Same Source Site"), 
    	        null, 
    	        MessageTranslator.translate("Select Same Source Site"), 
    	        null, 
    	        "queue_item_selection_select_same_source_site");
    }

    public final void actionPerformed(ActionEvent e)
    {
      this.queuePanel.selectSameSite(true);
    }
  }
  
  public final class SelectSameTargetSiteAction extends QueueAction
  {
    private QueuePanel queuePanel = QueuePanel.this;
      
    protected SelectSameTargetSiteAction()
    {
      super(MessageTranslator.translate("Select Same Target Site"), 
    	        null, 
    	        MessageTranslator.translate("Select Same Target Site"), 
    	        null, 
    	        "queue_item_selection_select_same_target_site");
    }

    public final void actionPerformed(ActionEvent e)
    {
      this.queuePanel.selectSameSite(false);
    }
  }
  
  public final class ChangeGlacierTierAction extends QueueAction
  {
    private QueuePanel queuePanel = QueuePanel.this;
      
    protected ChangeGlacierTierAction()
    {
      super(MessageTranslator.translate("Change Glacier Retrieve Tier"), 
    	        null, 
    	        MessageTranslator.translate("Change Glacier Retrieve Tier"), null, null);
    }

    /**
     * A tier below zero from the dialog means no tier was chosen and nothing changes. Only
     * selected items with the restore-object extension type are cast to GlacierRestoreSettings and
     * updated, and only when their tier differs. Example: three selected rows, two of them restore
     * items, one already on the chosen tier, gives a count of 1.
     */
    public final void actionPerformed(ActionEvent e)
    {
      QueuePanel panel = this.queuePanel;
      TierDialog dialog = new TierDialog(SiteRegistry.getInstance().mainFrame);
      dialog.setVisible(true);
      if (dialog.tier >= 0)
      {
        TaskCallback queue = panel.queueModel;
        List items = queue.items;
        int[] selectedRows = panel.queueTable.getSelectedRows(); 
        // The dialog is shown before this check, so with no selection the user can pick a tier and
        // nothing is changed.
        if ( selectedRows.length == 0 )
          return;
        short target = dialog.tier;
        int change = 0;
        for (int i = 0; i < selectedRows.length; i++)
        {
          if (selectedRows[i] >= items.size())
          {
            log.error("selected row bigger than the queue size");
            break;
          }
          else
          {
            TransferJob item = (TransferJob)items.get(selectedRows[i]);
            if (item.extensionType == TransferJob.EXTENSION_RESTORE_OBJECT)
            {
              GlacierRestoreSettings restore = (GlacierRestoreSettings)item;
              if (restore.tier != target)
              {
                restore.tier = target;
                change ++;
              } 
            }
          }
        } 
        // The count is shown even when it is zero, so the user sees that no item qualified.
        SiteRegistry registry = SiteRegistry.getInstance();
        JOptionPane.showMessageDialog(registry.mainFrame, 
            MessageTranslator.translate("{0} queue item(s) have been updated", Integer.valueOf(change)),
            MessageTranslator.translate("Change Glacier Retrieve Tier"), 
            JOptionPane.INFORMATION_MESSAGE);
      }
    }
  } 
  
}
