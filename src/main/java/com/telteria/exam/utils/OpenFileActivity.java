/*
 * Opens a downloaded file, named by the "fileName" intent extra, in one of three modes picked by
 * the "type" extra: paged plain text, an archive extracted next to itself and listed, or a
 * downscaled image. Text is decoded whole on a worker thread into fullText and then shown a page
 * at a time, with pageStart and pageEnd holding the window of the next page; showPageRange,
 * loadPageText and the prev/next buttons move that window. Archives are extracted on a worker
 * thread, and their entry names are handed to the list on the UI thread. A file that fails to open
 * is flagged in SharedPrefs, so a later attempt deletes it instead of retrying, and leaving the
 * screen in text mode saves the reading position.
 */
package com.telteria.exam.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telteria.exam.R;
import com.telteria.exam.base.LemonBaseActivity;
import com.telteria.exam.common.ui.CommonTitleBar;
import com.telteria.exam.thread.ThreadManager;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import storage.Logger;
import storage.UiNotices;
import storage.FileUtils;
import storage.SharedPrefs;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import config.AppConfig;


/**
 * Acts as its own click listener, so the page buttons and the title-bar back and setting icons all
 * go through onClick.
 */
public class OpenFileActivity extends LemonBaseActivity implements View.OnClickListener{
    /**
     * Shown only in archive mode, in place of the text scroll area.
     */
    private ListView decompressListView;
    private Intent intent;
    /**
     * Entry names of the current archive, rebuilt by loadZipEntries or extractRar and read by
     * FileListAdapter through this field.
     */
    private List<String> fileNames;
    private TextView fileNameView;
    private TextView previewTextView;
    private Button prevButton;
    private Button nextButton;
    private String filePath;
    private ZoomImageView zoomImageView;
    /**
     * Character offset where reading resumes, derived in openTxt from the saved offset; 0 means
     * the first page.
     */
    private int readOffset;
    private ScrollView previewScrollView;
    private String pageText;
    /**
     * Set only in text mode, and cleared once onBackPressed has saved the offset, so the position
     * is written at most once per opening.
     */
    private boolean progressChanged = false;
    /**
     * True after the last partial page was shown; showPrevPage then steps back one page instead of
     * two, because that branch leaves pageStart and pageEnd unchanged.
     */
    private boolean prevDirection =false ;
    /**
     * Estimated characters per page from calculatePageSize.
     */
    private int pageSize;
    private String fileExtension;
    /**
     * Start of the next page to show, not the one on screen: loadPageText moves it to the end of
     * the displayed text.
     */
    private int pageStart;
    private int pageEnd;
    private String baseName;
    private String parentDir;
    private CommonTitleBar titleBar;
    private ImageView settingImageView;
    private ImageView backImageView;
    /**
     * Whole decoded text file, with lines joined by "\n".
     */
    private String fullText;
    private int textLength;
    /**
     * Kept as a field, so calculateSampleSize counts up from its last value rather than from 1.
     */
    private int sampleSize=1;
    private String reportType ;

    static {
        Charset.forName("GBK");
    }


    /**
     * Finds the smallest whole divisor at which the decoded image fits inside reqWidth by
     * reqHeight, using integer division. Example: a 4000x3000 image on a 1080x1920 screen tries
     * 4000/1, 4000/2 = 2000 and 4000/3 = 1333, which are too wide, then 4000/4 = 1000 with 3000/4
     * = 750 fits, so it returns 4. A failed bounds decode reports -1 for both sides, which fits at
     * once and returns the current value.
     */
    private int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int mImageHeight = options.outHeight;
        final int mImageWidth = options.outWidth;
        Logger.logInfo("OpenFileActivity","mImageWidth"+mImageWidth);
        Logger.logInfo("OpenFileActivity","mImageHeight"+mImageHeight);
        for (;;) {
            if (mImageWidth / sampleSize <= reqWidth) {
                if (mImageHeight / sampleSize <= reqHeight) {
                    return sampleSize;
                }
            }
            sampleSize++;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field because the open methods read "fileName" from it later.
        intent = getIntent();
        String fileType = intent.getStringExtra("type");

        if (fileType != null) {
            openByType(fileType);
        } else {
            // With no type there is nothing to show, so the screen closes at once.
            onBackPressed();
        }
    }
    
    /**
     * Caches the row's child views in the row tag, so recycled rows skip findViewById.
     */
    static class ViewHolder{
        ImageView iconView;
        TextView nameView;
    }
    /**
     * Adapts the outer fileNames field, not a list of its own, so rows always reflect the latest
     * archive read.
     */
    public class  FileListAdapter extends BaseAdapter {
        public LayoutInflater mInflater;
        public FileListAdapter(Context mContext) {
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return fileNames.size();
        }

        @Override
        public Object getItem(int position) {
            // No item object is exposed; the click handler indexes its own name list by position
            // instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }



        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if(convertView == null) {
                holder = new ViewHolder();
                convertView =mInflater.inflate(R.layout.item_preview_compress,null);
                holder.iconView  =(ImageView)convertView.findViewById(R.id.iv_file);
                holder.nameView = (TextView)convertView.findViewById(R.id.tv_success_file_name);
                convertView.setTag(holder);
            }
            else {
                holder   =(ViewHolder) convertView.getTag();
            }
            holder.nameView.setText(fileNames.get(position));
            // The icon is picked by FileUtils from the entry name.
            holder.iconView.setImageResource(FileUtils.getFileIcon(fileNames.get(position)));
            return convertView;
        }
    }

    private void openByType(String type) {
        // Text and archive modes share the title-bar layout from initViews. Image mode skips it
        // because openImage has to request the no-title window before it sets the content view
        // itself. Any other type does nothing.
        if (type.equalsIgnoreCase("txt")) {
            initViews();
            openTxt(type);
        } else if (type.equalsIgnoreCase("Compress")) {
            initViews();
            openCompress(type);
        } else if (type.equalsIgnoreCase("image")) {
            openImage();
        }
    }
    /**
     * Cuts the page from start to end, then tries to end it on a sentence mark by walking the cut
     * point back at most 30 characters. The next page then begins at that point. Example: with
     * start 0, end 100 and '。' at index 97, i drops from 100 to 98, where the text ends in '。', so
     * the page is [0,98) and pageStart becomes 98 with pageEnd 98 + pageSize.
     */
    private void loadPageText(int start,int end) {
        if(fullText == null||TextUtils.isEmpty(fullText)) {
            removeFileAndExit(true);
            return;
        }
        // Caps the walk-back at min(end - start, 30) steps, so a short page can't go below start.
        int count=end-start;
        if(count>30)
            count=30;  //最多向前回退30个字符寻找句末
        String endText=fullText.substring(start,end);
        // The walk-back is tried only when the window holds at least one sentence mark; otherwise
        // the page ends exactly at end.
        if(endText.contains(".")||endText.contains("。")||endText.contains("?")||endText.contains("？")||endText.contains("”")||endText.contains("！")||endText.contains("!"))
        {
            int  i=end;
            for(int j=0;j<count;j++) {
                String text=fullText.substring(start, i);
                // The text has shrunk to one character, so there is nothing left to search.
                if(text.length()<=1) { //也没有结束标志,直接取默认分页
                    pageText=fullText.substring(start, end);
                    setPageStart(end);
                    setPageEnd(end+pageSize);
                    break;
                }
                char lastChar=text.charAt(text.length()-1);
                if(lastChar=='。'||lastChar=='.'||lastChar=='?'||lastChar=='？'||lastChar=='”'||lastChar=='！'||lastChar=='!') {
                    break;
                }
                i--;
            }
            // Runs after the loop in every case, so pageStart and pageEnd come from i even when
            // the loop stops at its step cap. In that case the page is cut end - count characters
            // from start, with no mark at the cut.
            pageText=fullText.substring(start, i);
            setPageStart(i);
            setPageEnd(i + pageSize);
        }
        else {
            pageText=fullText.substring(start, end);
            setPageStart(end);
            setPageEnd(end+pageSize);
        }

    }
    /*根据屏幕和字体大小估算每页字数*/
    private int calculatePageSize() {
        // Default paint, used only for glyph bounds; the per-character width below comes from the
        // preview view's own TextPaint.
        Paint paint = new Paint();
        Rect rect = new Rect();
        String mTextTest = "中华人民共和国。";
        TextPaint textPaint = previewTextView.getPaint();
        paint.getTextBounds(mTextTest, 0, mTextTest.length(), rect);
        int mSingleHeight = rect.height();
        int mSingleWidth = rect.width() / mTextTest.length();
        Logger.logInfo("OpenFileActivity", "mSingleHeight:" + mSingleHeight + "mSingleWidth:" + mSingleWidth + "mTextTest.length()" + mTextTest.length());
        // Average width of one character in the preview font, floored to whole pixels.
        double width = Math.floor((double) textPaint.measureText(mTextTest) / mTextTest.length());
        Logger.logInfo("OpenFileActivity", "width:" + width);
        double mScreenWidth = AppConfig.screenWidth;
        Logger.logInfo("OpenFileActivity", "mScreenWidth" + mScreenWidth);
        double mScreenHeigth = AppConfig.screenHeight;
        Logger.logInfo("OpenFileActivity", "mScreenHeight" + mScreenHeigth);
        // Line height is taken as the character width scaled by the screen's aspect ratio. For
        // example, width 40 on a 1080x1920 screen gives floor(40 * 1920 / 1080) = 71.
        double LineHight = Math.floor((width * mScreenHeigth) / mScreenWidth);
        Logger.logInfo("OpenFileActivity", "LineHight--------" + LineHight);
        //计算每行字数
        double widthsize = Math.floor(mScreenWidth / width);
        // 计算行数
        double heightSize = Math.floor(((mScreenHeigth / LineHight) * mSingleHeight * 146 * mSingleHeight) / (100 * mSingleWidth * (mSingleHeight + mSingleWidth)));
        // Worked case: width 40 on a 1080-wide screen gives 27 characters per line. With LineHight
        // 71 and glyph height and width both 10, lines = floor(27.04 * 10 * 146 * 10 / (100 * 10 *
        // 20)) = 19, so the page holds 27 * 19 = 513 characters.
        int pageSize = (int) (widthsize * heightSize);
        Logger.logInfo("OpenFileActivity", "widthsize------" + widthsize + "hightsize-------" + heightSize + "pagesize------" + pageSize);
        return pageSize;
    }


    /**
     * Removes the parent directory, its separator and the last four characters, which are taken as
     * a dot and a three-letter extension. Example: "/sdcard/dl/notes.txt" with parent "/sdcard/dl"
     * gives substring(11, 16) = "notes". Paths too short for this, and other types, come back
     * whole.
     */
    private String getDisplayName(String fileType, String path, String parentDir) {
        if (fileType.equalsIgnoreCase("txt")) {
            return path.length() - 4 > 0 && (path.length() - 4) > parentDir.length() ? path.substring(parentDir.length() + 1, path.length() - 4) : path;
        } else if (fileType.equalsIgnoreCase("Compress")) {
            return path.length() - 4 > 0 && (path.length() - 4) > parentDir.length() ? path.substring(parentDir.length() + 1, path.length() - 4) : path;
        }
        return path;
    }

    /**
     * Requires a path that has a parent directory; the result is used both to build the extraction
     * folder and to strip the display name.
     */
    private String getParentDirectory(String filePath) {
        String parentDir = new File(filePath).getParentFile().getAbsolutePath();
        Logger.logInfo("OpenFileActivity", "下载目录" + parentDir);
        return parentDir;
    }

    /**
     * Reads only the headers, without extracting, to list the ZIP's entry names. A ZipException is
     * logged and leaves the list empty or partly filled, and the list is shown either way.
     */
    private void loadZipEntries(String filePath) {
        if (fileNames != null && fileNames.size() != 0)
            fileNames.clear();
        fileNames = new ArrayList<String>();
        ZipFile zipFile;
        try {
            zipFile = new ZipFile(filePath);
            List FileHeaderList = zipFile.getFileHeaders();
            for (int i = 0; i < FileHeaderList.size(); i++) {
                net.lingala.zip4j.model.FileHeader fileHeader = (net.lingala.zip4j.model.FileHeader) FileHeaderList.get(i);
                fileNames.add(fileHeader.getFileName());
            }
        } catch (ZipException e) {
            Logger.logException(e);
        }
        showFileList(fileNames);
    }

    /**
     * Checks the stored failure flag, takes the extension after the last dot, and extracts on a
     * worker thread into parentDir/baseName, a folder named after the archive. Extensions other
     * than zip and rar, or none at all, start no extraction.
     */
    private void openCompress(final String fileType) {
        filePath = intent.getStringExtra("fileName");
        if (filePath == null) {
            showErrorToast(getString(R.string.openfile_no_exist), true);
            return;
        }
        Logger.logInfo("OpenFileActivity", filePath);
        // Keyed by the bare path; text mode adds "txt" to the key, so the two kinds of failure
        // flags stay apart.
        boolean compressedFail = SharedPrefs.isRecorded(filePath, false);
        Logger.logInfo("OpenFileActivity", "" + compressedFail);
        if (compressedFail) {
            removeFileAndExit(true);
            return;
        }
        int extensionIndex = filePath.lastIndexOf(".");
        if (extensionIndex > 0) {
            fileExtension = filePath.substring(extensionIndex + 1);
        }
        Logger.logInfo("OpenFileActivity", "后缀名" + fileExtension);
        parentDir = getParentDirectory(filePath);
        baseName = getDisplayName(fileType, filePath, parentDir);
        fileNameView.setText(baseName);
        final String tarPath = parentDir + File.separator + baseName;
        ThreadManager.execute(new Runnable() {
            @Override
            public void run() {
                if (fileExtension != null && fileExtension.equalsIgnoreCase("zip")) {
                    decompressZip(filePath, tarPath);
                    // Runs straight after decompressZip returns. For an encrypted archive that is
                    // before the user has typed the password, so the list appears from the headers
                    // alone.
                    loadZipEntries(filePath);
                } else if (fileExtension != null && fileExtension.equalsIgnoreCase("rar")) {
                    decompressRar(filePath, tarPath);
                }
            }
        });
    }

    /**
     * Swaps the text area for the archive list. A tapped row opens the extracted file at the path
     * it was written to by openCompress: parent/baseName/entry.
     */
    private void showCompressList(final List<String> secondFileNames) {
        decompressListView.setAdapter(new FileListAdapter(OpenFileActivity.this));
        previewScrollView.setVisibility(View.GONE);
        decompressListView.setVisibility(View.VISIBLE);
        decompressListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Logger.logInfo("OpenFileActivity", secondFileNames.get(position));
                String tempDir = getParentDirectory(filePath);
                String targetPath = tempDir + File.separator + baseName + File.separator + secondFileNames.get(position);
                Logger.logInfo("OpenFileActivity", targetPath);
                File file = new File(targetPath);
                FileUtils.openFile(file, OpenFileActivity.this);
            }
        });
    }


    /*打开图片预览*/
    private void openImage()
    {
        // Has to come before setContentView; Android rejects window features that are requested
        // after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_open_file);
        zoomImageView = (ZoomImageView)findViewById(R.id.zoom_image_view);
        filePath = intent.getStringExtra("fileName");
        if (filePath == null) {
            showErrorToast(getString(R.string.openfile_no_exist), true);
            return;
        }
        previewScrollView = (ScrollView) findViewById(R.id.txt_preview_area);
        previewScrollView.setVisibility(View.GONE);
        zoomImageView.setVisibility(View.VISIBLE);

        int targetWidth = AppConfig.screenWidth;
        int targetHeight = AppConfig.screenHeight;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the image's size, so a sample size can be picked before pixels are
        // allocated.
        options.inJustDecodeBounds = true;
        //设置为true,decode时bitmap只会返回图片的尺寸,节约图片的加载开销
        BitmapFactory.decodeFile(filePath, options);
        int  mInSampleSize = calculateSampleSize(options, targetWidth, targetHeight);
        options.inSampleSize = mInSampleSize;
        Logger.logInfo("OpenFileActivity", ""+mInSampleSize);
        // A width or height of -1 means the bounds decode could not read the file, so it is
        // flagged, deleted and the screen closes.
        if(options.mCancel||options.outWidth ==-1||options.outHeight==-1){
            showErrorToast(getString(R.string.openfile_image_error), false);
            SharedPrefs.markFileError(filePath, true);
            SharedPrefs.commit();
            removeFileAndExit(true);
            return;
        }
        // Second pass decodes the pixels, downscaled by the chosen sample size.
        options.inJustDecodeBounds = false;
        Bitmap b=BitmapFactory.decodeFile(filePath, options);
        if(b==null){
            SharedPrefs.markFileError(filePath, true);
            SharedPrefs.commit();
            removeFileAndExit(true);
        }else{
            zoomImageView.setImageBitmap(b);
            this.reportType = "图片文件";
            this.reportOpenType(this.reportType);
        }

    }
    /**
     * Checks the text failure flag, shows the page buttons, sizes a page and restores the saved
     * position, then decodes the file on a worker thread.
     */
    private void openTxt(final String fileType) {
        filePath = intent.getStringExtra("fileName");
        if (filePath == null) {
            showErrorToast(getString(R.string.openfile_no_exist), true);
            return;
        }
        Logger.logInfo("OpenFileActivity", filePath);
        boolean txtFileFailed = SharedPrefs.isRecorded(filePath + "txt", false);
        Logger.logInfo("OpenFileActivity", "" + txtFileFailed);
        if (txtFileFailed) {
            removeFileAndExit(true);
            return;
        }
        nextButton.setVisibility(View.VISIBLE);
        prevButton.setVisibility(View.VISIBLE);
        nextButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        pageSize = calculatePageSize();
        Logger.logInfo("OpenFileActivity", "" + pageSize);
        // Turns on offset saving in onBackPressed; only text mode sets this.
        setProgressChanged(true);
        parentDir = getParentDirectory(filePath);
        baseName = getDisplayName(fileType, filePath, parentDir);
        int savedOffset = SharedPrefs.getSavedOffset(filePath, 0);
        if (savedOffset > 0) {
            // The saved value is pageStart, which already points past the page that was on screen,
            // so one page length is taken off to reopen close to that page. Example: a saved 1000
            // with pageSize 500 resumes at 500.
            readOffset = savedOffset - pageSize;
        }
        fileNameView.setText(baseName);
        ThreadManager.execute(new Runnable() {
            @Override
            public void run() {
                readTxtFile(filePath, readOffset);
            }
        });
    }

    /**
     * Must run before any method that uses these views; both text and archive modes depend on it.
     */
    private void initViews() {
        setContentView(R.layout.activity_open_file);
        titleBar = (CommonTitleBar)findViewById(R.id.title_bar);
        settingImageView = titleBar.findViewById(R.id.common_img_setting);
        settingImageView.setVisibility(View.VISIBLE);
        settingImageView.setBackgroundResource(0);
        fileNameView = (TextView)titleBar.findViewById(R.id.common_tv_title);
        fileNameView.setVisibility(View.VISIBLE);
        backImageView = (ImageView)titleBar.findViewById(R.id.common_img_back);
        previewTextView = (TextView)findViewById(R.id.txt_preview_view);
        previewScrollView = (ScrollView)findViewById(R.id.txt_preview_area);
        decompressListView = (ListView) findViewById(R.id.lv_decompress);
        prevButton = (Button) findViewById(R.id.bt_pre);
        nextButton = (Button)findViewById(R.id.bt_next);
        backImageView.setOnClickListener(this);
        settingImageView.setOnClickListener(this);
    }

    /**
     * Deletes the file at filePath; when asked, it also leaves through onBackPressed, which first
     * saves the text offset if needed.
     */
    private void removeFileAndExit(boolean exitImmediately) {
        FileUtils.removeFile(filePath, this);
        if (exitImmediately) {
            onBackPressed();
        }
    }

    /**
     * Shows the window already stored by the last showPageRange call, which ends where the
     * displayed page ended.
     */
    private void showNextPage() {
        int start = getPageStart();
        int end = getPageEnd();
        showPageRange(start,end);
        if (!prevButton.isShown())
            prevButton.setVisibility(View.VISIBLE);
        previewScrollView.scrollTo(0, 0);
    }

    /**
     * pageStart sits one page past the page on screen, so going back normally takes away two page
     * lengths. Example: after showing [500,1000) the window is [1000,1500), and minus 1000 gives
     * [0,500). After the last page, the window still holds that page's own bounds, so one page
     * length is enough.
     */
    private void showPrevPage() {
        int start = getPageStart();
        int end = getPageEnd();
        int checkStart;
        if (getPrevDirection()) {
            checkStart = start - pageSize;
            end = end - pageSize;
        } else {
            checkStart = start - pageSize * 2;
            end = end - pageSize * 2;
        }
        if (!nextButton.isShown())
            nextButton.setVisibility(View.VISIBLE);
        // Near the start it snaps to the first page and hides prev rather than showing a negative
        // range.
        if (checkStart < 1) {
            prevButton.setVisibility(View.INVISIBLE);
            showPageRange(0, pageSize);
        } else
        showPageRange(checkStart, end);
        previewScrollView.scrollTo(0, 0);
    }

    /**
     * Picks a charset from the byte-order mark, reads the whole file into fullText with lines
     * joined by "\n", and shows the page at offset. Any failure flags the file, deletes it and
     * closes the screen.
     */
    private void readTxtFile(String filePath, int offset) {
        File file = null;
        BufferedInputStream bufferedInputStream = null;
        FileInputStream inputStream = null;
        try {
            file = new File(filePath);
            long filelength = file.length();
            StringBuffer buffer = new StringBuffer();
            BufferedReader reader = null;
            inputStream=new FileInputStream(file);
            bufferedInputStream=new BufferedInputStream(inputStream);
            // Files of three bytes or fewer can't carry a three-byte mark, so they are read as
            // GBK.
            if (filelength > 3) {
                // The mark lets reset() return to byte 0 after the peek, so the reader still sees
                // the whole file, mark included.
                bufferedInputStream.mark(4);
                byte[] first3bytes = new byte[3];
                bufferedInputStream.read(first3bytes);//找到文档的前三个字节并自动判断文档类型。
                bufferedInputStream.reset(); // -17 -69 -65 utf-8 // -1 -2 unicode //-2 -1 utf-16be //-1-1 utf-16le
                if (first3bytes[0] == (byte) 0xEF && first3bytes[1] == (byte) 0xBB
                        && first3bytes[2] == (byte) 0xBF) {// utf-8
                    reader = new BufferedReader(new InputStreamReader(bufferedInputStream, "utf-8"));
                } else if (first3bytes[0] == (byte) 0xFF
                        && first3bytes[1] == (byte) 0xFE) {
                    reader = new BufferedReader(new InputStreamReader(bufferedInputStream, "unicode"));
                } else if (first3bytes[0] == (byte) 0xFE
                        && first3bytes[1] == (byte) 0xFF) {
                    reader = new BufferedReader(new InputStreamReader(bufferedInputStream, "utf-16be"));
                } else if (first3bytes[0] == (byte) 0xFF
                        && first3bytes[1] == (byte) 0xFF) {
                    reader = new BufferedReader(new InputStreamReader(bufferedInputStream, "utf-16le"));
                } else {
                    // No recognised mark, so the file is read as GBK.
                    reader = new BufferedReader(new InputStreamReader(bufferedInputStream, "GBK"));
                }
                String str = null;
                while ((str = reader.readLine()) != null) {
                    // Adds a separator only between lines, so the text has no leading or trailing
                    // newline.
                    buffer.append(buffer.length() > 0 ? "\n" : "").append(str);
                }
            } else {
                reader = new BufferedReader(new InputStreamReader(bufferedInputStream, "GBK"));
                String str = null;
                while ((str = reader.readLine()) != null) {
                    buffer.append(buffer.length() > 0 ? "\n" : "").append(str);
                }
            }
            fullText = buffer.toString();
            textLength = fullText.length();
            // Any offset below 1, including the negative value openTxt gives for a position inside
            // the first page, opens at the start.
            if (offset < 1) {
                showPageRange(0, pageSize);
            } else {
                showPageRange(offset, offset + pageSize);
            }
            reader.close();
            reportType = "TXT文件";
            reportOpenType(reportType);
            inputStream.close();
        } catch (Exception e) {
            showErrorToast(getString(R.string.openfile_error), false);
            // Flagged under the "txt" key that openTxt checks, so the next attempt deletes the
            // file instead of reading it.
            SharedPrefs.markFileError(filePath + "txt", true);
            SharedPrefs.commit();
            removeFileAndExit(true);
            Logger.logException(e);
        } finally {
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * Logs the opened file type; an empty type is ignored.
     */
    private void reportOpenType(String type){
        if(! TextUtils.isEmpty(type)){
            Logger.logInfo("OpenFileActivity", "sendUMStat---type:"+ type);
            Map<String,String> map = new HashMap<String,String>();
            map.put("openfile_type", type);
        }
    }

    /**
     * Posts the toast to the UI thread, so it can be called from worker threads; the exit happens
     * at once, without waiting for the toast.
     */
    private void showErrorToast(final String message, boolean exitImmediately) {
        ThreadManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UiNotices.getInstance().showToast(message);
            }
        });
        if (exitImmediately)
            onBackPressed();
    }


    /**
     * Asks for the ZIP password and extracts with it. A type above 0 shows the first-time hint and
     * anything else the retry hint; the only shown caller passes 1. Cancel leaves the screen.
     */
    private void promptZipPassword(final ZipFile finalZipFile, final String tarPath, final int type) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View decompressDialogView = inflater.inflate(R.layout.item_dialog_password,null);
        final EditText passwordView = (EditText)decompressDialogView.findViewById(R.id.dialog_password);
        String hint = type > 0 ?"请输入密码":"密码错误，请重新输入密码";
        passwordView.setHint(hint);
        new AlertDialog.Builder(this)
                .setView(decompressDialogView)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String password =  passwordView.getText().toString();
                        // Extraction runs inside the dialog's click callback, on the UI thread.
                        extractEncryptedZip(finalZipFile, tarPath, password);
                    }
                } )
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OpenFileActivity.this.onBackPressed();
                    }
                })
                .show();

    }

    /**
     * A wrong password or a failed extraction flags the archive, shows the error and leaves;
     * nothing asks for the password again.
     */
    private void extractEncryptedZip(ZipFile zipFile, String tarPath, String password) {
        try {
            zipFile.setPassword(password);
            zipFile.extractAll(tarPath);
            this.reportType = "ZIP文件";
            this.reportOpenType(reportType);
            Logger.logInfo("OpenFileActivity", "加密解压完成");
        } catch (ZipException e) {
            Logger.logException(e);
            SharedPrefs.markFileError(filePath, true);
            SharedPrefs.commit();
            showErrorToast(getString(R.string.openfile_decompress_error), true);
            Logger.logDebug("OpenFileActivity", e.toString());
        } catch (Exception e) {
            Logger.logInfo("OpenFileActivity", "加密解压失败");
            showErrorToast(getString(R.string.openfile_decompress_error), true);
            SharedPrefs.markFileError(filePath, true);
            SharedPrefs.commit();
        }
    }

    /**
     * Extracts each RAR entry under rarPath, which must end in a separator, and collects the names
     * kept. It then lists them on the UI thread. Any failure, Errors included, flags the archive,
     * deletes it and leaves.
     */
    private void extractRar(File file, String rarPath) {
        FileOutputStream outputStream = null;
        if (fileNames != null && fileNames.size() != 0)
            fileNames.clear();
        fileNames = new ArrayList<String>();
        Archive archive = null;
        try {
            archive = new Archive(file);
            File baseDir = new File(rarPath);
            FileHeader fh = archive.nextFileHeader();
            while (fh != null) {
                String fileNameString = fh.isUnicode() ? fh.getFileNameW().trim() : fh.getFileNameString().trim();
                String saveFileName = fileNameString;
                // Backslash separators in entry names become '/', so nested entries land in
                // subfolders on Android.
                saveFileName = saveFileName.replaceAll("\\\\", "/");
                File targetFile = new File(rarPath + saveFileName);
                // Entries whose path resolves outside rarPath, such as "../x", are skipped and
                // left out of the list.
                if (!isInsideDirectory(baseDir, targetFile)) {
                    Logger.logInfo("OpenFileActivity", "skip entry " + saveFileName);
                    fh = archive.nextFileHeader();
                    continue;
                }
                fileNames.add(saveFileName);
                if (fh.isDirectory())
                    targetFile.mkdirs();
                else {
                    File parentFile = targetFile.getParentFile();
                    if (parentFile != null && !parentFile.exists())
                        parentFile.mkdirs();
                    outputStream = new FileOutputStream(targetFile);
                    archive.extractFile(fh, outputStream);
                    // Closed for each entry, because the same variable is reused for the next
                    // file.
                    outputStream.close();
                }
                fh = archive.nextFileHeader();
            }
            showFileList(fileNames);
            this.reportType = "RAR文件";
            reportOpenType(reportType);
            archive.close();
        } catch (RarException e) {
            Logger.logException(e);
            SharedPrefs.markFileError(filePath, true);
            SharedPrefs.commit();
            removeFileAndExit(true);
        } catch (Exception e) {
            SharedPrefs.markFileError(filePath, true);
            SharedPrefs.commit();
            removeFileAndExit(true);
        } catch (Error e) {
            SharedPrefs.markFileError(filePath, true);
            SharedPrefs.commit();
            removeFileAndExit(true);
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();

                }
            } catch (Exception e) {
                Logger.logException(e);
            }
            try {
                if (archive != null) {
                    archive.close();
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * Compares canonical paths, so ".." parts and symlinks are resolved first. The separator is
     * added to the prefix so that "/a/bc" is not counted as inside "/a/b".
     */
    private boolean isInsideDirectory(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

    /**
     * Checks that the archive is an existing regular file, falls back to its parent directory when
     * tarPath is empty, and makes sure tarPath ends in a separator before extraction.
     */
    private void decompressRar(String filePath, String tarPath) {
        try {
            File file = new File(filePath);
            if (file.isFile() && file.exists()) {
            } else {
                return;
            }
            if (tarPath == null || "".equals(tarPath)) {
                tarPath = file.getParentFile().getPath();
            }

            char lastChar = tarPath.charAt(tarPath.length() - 1);
            // extractRar joins rarPath and the entry name with no separator, so one is appended
            // here. For example, "/sdcard/dl/pack" becomes "/sdcard/dl/pack/", and entry "a.txt"
            // goes to "/sdcard/dl/pack/a.txt".
            if (lastChar != '/' && lastChar != '\\')
                tarPath += File.separator;
            extractRar(file, tarPath);
        } catch (Exception e) {
            Logger.logException(e);
            SharedPrefs.markFileError(filePath, true);
            SharedPrefs.commit();
            removeFileAndExit(true);
        }
    }

    /**
     * An invalid ZIP is deleted and the screen closes. An encrypted one hands off to the password
     * dialog, and any other is extracted to tarPath on the calling worker thread.
     */
    private void decompressZip(String filePath, String tarPath) {
        try {
            ZipFile zipFile = new ZipFile(filePath);
            if (!zipFile.isValidZipFile()) {
                removeFileAndExit(true);
                return;
            }
            if (zipFile.isEncrypted())
                ThreadManager.runOnUiThread(() -> promptZipPassword(zipFile, tarPath, 1));
            else {
                zipFile.extractAll(tarPath);
                this.reportType = "ZIP文件";
                reportOpenType(reportType);
                Logger.logInfo("OpenFileActivity", "解压完成");
            }
        } catch (ZipException e) {
            removeFileAndExit(true);
            Logger.logException(e);
        }
    }

    /**
     * Moves list display onto the UI thread, since the archive code runs on workers.
     */
    private void showFileList(final List<String> fileNames) {
        ThreadManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showCompressList(fileNames);
            }
        });
    }

    /**
     * Shows [start,end) of fullText. If the range touches or passes the end of the text, or is
     * empty, it shows the rest from start, hides next and leaves the window unchanged. Otherwise
     * loadPageText trims the page and moves the window. An empty page flags the text file, deletes
     * it and leaves.
     */
    private void showPageRange(int start, int end) {
        if(fullText==null||fullText.length()==0) {
            removeFileAndExit(true);
            return;
        }
        // An end exactly equal to textLength also takes this branch, so the final page never goes
        // through the sentence trimming.
        if (start >= textLength || end >= textLength || start >= end) {
            pageText = fullText.substring(start, textLength);
            ThreadManager.runOnUiThread(() -> nextButton.setVisibility(View.INVISIBLE));
            setPrevDirection(true);
        } else {
            loadPageText(start,end);
            setPrevDirection(false);
        }
        if(pageText==null||TextUtils.isEmpty(pageText)) {
            SharedPrefs.markFileError(filePath + "txt", true);
            SharedPrefs.commit();
            removeFileAndExit(true);
            return;
        }
        ThreadManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // start and end are the values this call received, not the possibly moved window.
                if (start < 1)
                    prevButton.setVisibility(View.INVISIBLE);
                if (end == textLength)
                    nextButton.setVisibility(View.INVISIBLE);
                previewTextView.setText(pageText);
            }
        });
    }

    public int getPageEnd() {
        return pageEnd;
    }

    public int getPageStart() {
        return pageStart;
    }

    public boolean getPrevDirection() {
        return prevDirection;
    }

    public boolean isProgressChanged() {
        return progressChanged;
    }

    public void setPageEnd(int pageEnd) {
        this.pageEnd = pageEnd;
    }

    public void setPageStart(int pageStart) {
        this.pageStart = pageStart;
    }

    public void setPrevDirection(boolean prevDirection) {
        this.prevDirection = prevDirection;
    }

    public void setProgressChanged(boolean progressChanged) {
        this.progressChanged = progressChanged;
    }

    /**
     * In text mode it saves pageStart once, keyed by the bare path, and the flag is cleared so a
     * second back press does not save again. It then closes with a slide-out animation.
     */
    @Override
    public void onBackPressed() {
        if (isProgressChanged()) {
            SharedPrefs.saveOffset(filePath, getPageStart());
            SharedPrefs.commit();
            setProgressChanged(false);
        }
        finish();
        this.overridePendingTransition(R.anim.slide_in_from_left, R.anim.slid_out_to_right);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.bt_next:
                showNextPage();
                break;
            case R.id.bt_pre:
                showPrevPage();
                break;
            case R.id.common_img_back:
                onBackPressed();
                break;
            // Deletes the file but keeps the screen open. The extra report is sent only in text
            // mode, while the offset is still unsaved.
            case R.id.common_img_setting:
                removeFileAndExit(false);
                if (isProgressChanged()) {
                    this.reportType = "TXT文件系统打开";
                    this.reportOpenType(reportType);
                }
                break;
            default:
                break;
        }
    }

}
