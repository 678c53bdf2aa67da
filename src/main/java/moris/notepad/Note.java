package moris.notepad;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable note. readNote must read fields in exactly the order writeToParcel writes them. info
 * and checked are not parceled, so they come back with their defaults.
 */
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

        public Note readNote(Parcel parcel) {
            Note note = new Note();
            note.id = parcel.readLong();
            note.sourceId = parcel.readLong();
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
    long sourceId = 0;
    int kind = 0;
    String subject = "";
    long created = 0;
    String content = "";
    String todo = "0,0,";
    long modified = 0;
    String info = ""; // not used on parceling
    boolean checked = false;

    Note() {
        Note.this.id = 0;
        Note.this.sourceId = 0;
        Note.this.kind = 0;
        Note.this.subject = "";
        Note.this.created = 0;
        Note.this.content = "";
        Note.this.todo = "0,0,";
        Note.this.modified = 0;
        Note.this.info = "";
        Note.this.checked = false;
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
     * @param pto 기록할 Parcel
     * @param i1  여하튼 쓸 필요는 없다
     */
    @Override
    public void writeToParcel(Parcel pto, int i1) {
        pto.writeLong(Note.this.id);
        pto.writeLong(Note.this.sourceId);
        pto.writeInt(Note.this.kind);
        pto.writeString(Note.this.subject);
        pto.writeLong(Note.this.created);
        pto.writeString(Note.this.content);
        pto.writeString(Note.this.todo);
        pto.writeLong(Note.this.modified);
    }
}
