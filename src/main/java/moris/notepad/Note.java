package moris.notepad;

import android.os.Parcel;
import android.os.Parcelable;

class Note implements Parcelable {

    public static final Parcelable.Creator<Note> CREATOR = new Parcelable.Creator<Note>() {
        @Override
        public Note createFromParcel(Parcel source) {
            return readNote(source);
        }

        @Override
        public Note[] newArray(int size) {
            return createArray(size);
        }

        public Note[] createArray(int size) {
            return new Note[size];
        }

        // Reads the fields in exactly the order writeToParcel writes them. Any mismatch would
        // shift every later value into the wrong field.
        public Note readNote(Parcel parcel) {
            Note note = new Note();
            note.id = parcel.readLong();
            note.parentId = parcel.readLong();
            note.kind = parcel.readInt();
            note.subject = parcel.readString();
            note.created = parcel.readLong();
            note.content = parcel.readString();
            note.todo = parcel.readString();
            note.modified = parcel.readLong();
            return note;
        }
    };

    long id = 0;
    long parentId = 0;
    int kind = 0;
    String subject = "";
    long created = 0;
    String content = "";
    String todo = "0,0,";
    long modified = 0;
    String info = ""; // not used on parceling
    boolean checked = false;

    Note() {
        this.id = 0;
        this.parentId = 0;
        this.kind = 0;
        this.subject = "";
        this.created = 0;
        this.content = "";
        this.todo = "0,0,";
        this.modified = 0;
        this.info = "";
        this.checked = false;
    }

    /**
     * Bundle에 Note를 넣을 때 사용
     *
     * @return 0
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Bundle에 Note를 넣을 때 사용
     *
     * @param dest 기록할 Parcel
     * @param flags 여하튼 쓸 필요는 없다
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match readNote in CREATOR.
        dest.writeLong(this.id);
        dest.writeLong(this.parentId);
        dest.writeInt(this.kind);
        dest.writeString(this.subject);
        dest.writeLong(this.created);
        dest.writeString(this.content);
        dest.writeString(this.todo);
        dest.writeLong(this.modified);
    }
}
