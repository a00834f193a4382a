package org.ixrovo.defrostsetup;

public final class R {
    public static final class array {
        public static final int installLocations=0x7f050000;
        public static final int wakeButtons=0x7f050001;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int groupBg=0x7f060000;
        public static final int groupFg=0x7f060001;
        public static final int pageBg=0x7f060002;
        public static final int pageFg=0x7f060003;
    }
    public static final class drawable {
        public static final int btn_donate=0x7f020000;
        public static final int download=0x7f020001;
        public static final int download_anim0=0x7f020002;
        public static final int download_anim1=0x7f020003;
        public static final int download_anim2=0x7f020004;
        public static final int download_anim3=0x7f020005;
        public static final int download_anim4=0x7f020006;
        public static final int download_anim5=0x7f020007;
        public static final int download_anim6=0x7f020008;
        public static final int download_anim7=0x7f020009;
        public static final int downloading=0x7f02000a;
        public static final int ic_file_download=0x7f02000b;
        public static final int ic_file_err=0x7f02000c;
        public static final int ic_file_ok=0x7f02000d;
        public static final int icon=0x7f02000e;
        public static final int logo=0x7f02000f;
        public static final int paypal=0x7f020010;
    }
    public static final class id {
        public static final int Button01=0x7f080009;
        public static final int ImageView01=0x7f080000;
        public static final int ImageView02=0x7f080005;
        public static final int LinearLayout01=0x7f080006;
        public static final int LinearLayout02=0x7f08000b;
        public static final int ScrollView01=0x7f080003;
        public static final int TextView01=0x7f080001;
        public static final int author=0x7f080017;
        public static final int authorEmail=0x7f080018;
        public static final int authorUrl=0x7f080019;
        public static final int btnDownload=0x7f08001d;
        public static final int btnInstall=0x7f08001e;
        public static final int changelogText=0x7f080004;
        public static final int description=0x7f080015;
        public static final int donate=0x7f08001a;
        public static final int fileList=0x7f08001c;
        public static final int headerAuthor=0x7f080016;
        public static final int headerDescription=0x7f080014;
        public static final int headerFiles=0x7f08001b;
        public static final int icon=0x7f08000c;
        public static final int list=0x7f08001f;
        public static final int list_header_title=0x7f080011;
        public static final int list_item=0x7f08000a;
        public static final int name=0x7f08000d;
        public static final int progress=0x7f080010;
        public static final int spnInstLoc=0x7f080007;
        public static final int status=0x7f08000f;
        public static final int subtitle=0x7f080013;
        public static final int title=0x7f080012;
        public static final int url=0x7f08000e;
        public static final int usbdebug=0x7f080008;
        public static final int versionText=0x7f080002;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int coming_soon=0x7f030001;
        public static final int config=0x7f030002;
        public static final int file_view=0x7f030003;
        public static final int list_header=0x7f030004;
        public static final int main=0x7f030005;
        public static final int update_detail=0x7f030006;
        public static final int update_list=0x7f030007;
        public static final int update_list_item=0x7f030008;
    }
    public static final class raw {
        public static final int original=0x7f040000;
        public static final int poweronly=0x7f040001;
        public static final int reboot=0x7f040002;
    }
    public static final class string {
        public static final int OK=0x7f070009;
        public static final int app_name=0x7f070000;
        public static final int author=0x7f070011;
        public static final int cancel=0x7f070016;
        public static final int change=0x7f070001;
        public static final int comingSoon=0x7f07000c;
        public static final int confirmDownloadRecovery=0x7f07001f;
        public static final int confirmInstall=0x7f07001e;
        public static final int description=0x7f070012;
        public static final int download=0x7f07000e;
        public static final int downloadFailed=0x7f070026;
        public static final int downloading=0x7f07000f;
        public static final int downloadingList=0x7f070025;
        public static final int downloadingRecoveryImage=0x7f07001d;
        public static final int emailAuthor=0x7f070023;
        public static final int error=0x7f070017;
        public static final int errorCheckingFiles=0x7f07001c;
        public static final int errorDownloadingRecovery=0x7f07001b;
        public static final int errorSending=0x7f070007;
        public static final int files=0x7f070015;
        public static final int generating=0x7f070005;
        public static final int install=0x7f070010;
        public static final int installLocation=0x7f070002;
        public static final int loading=0x7f070014;
        public static final int no=0x7f070019;
        public static final int notPresent=0x7f070020;
        public static final int notPresentCancelled=0x7f070021;
        public static final int notPresentErrorDown=0x7f070022;
        public static final int open=0x7f07000b;
        public static final int pleaseWait=0x7f070006;
        public static final int recovery=0x7f07001a;
        public static final int sendStatus=0x7f07000a;
        public static final int sendThisURL=0x7f070008;
        public static final int sending=0x7f070004;
        public static final int unknow=0x7f07000d;
        public static final int updateingList=0x7f070024;
        public static final int usbdebug=0x7f070013;
        public static final int wakeButtons=0x7f070003;
        public static final int yes=0x7f070018;
    }
}
